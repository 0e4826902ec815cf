package ice.pilots.html4.awt;

import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.ObjectPainter;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * convert AWT events to DOM events
 */
class DomEventAdapter implements
   KeyListener,
   FocusListener,
   MouseListener,
   MouseMotionListener
{
   /**
    * Supplies the document, the document view with its canvas, the layout and the pilot that every
    * handler below reads.
    */
   private TheFactory myfactory;

   DomEventAdapter(TheFactory _factory) {
	   myfactory = _factory;
   }

   //////////////////////////////////////////////////////////////////////////
   // general
   //
   void addListeners(Component c) {
		// A null component is ignored, so callers may pass one that does not exist yet.
		if (c == null) {
			return;
	   }
	   // The same adapter is registered for all four kinds, so one instance can serve several
	   // components.
	   c.addKeyListener(this);
	   c.addMouseMotionListener(this);
	   c.addMouseListener(this);
	   c.addFocusListener(this);
   }

   private void handleUiEvent(DOMUIEvent ev, InputEvent jev) {
	   // alt, ctrl, shift
	   ev.setAltKey(jev.isAltDown());
	   ev.setCtrlKey(jev.isControlDown());
	   ev.setShiftKey(jev.isShiftDown());
	   // DOM button numbers: 0 left, 1 middle, 2 right
	   // A press or release names its own button; other events name the buttons held. The
	   // extended masks keep Alt and Meta apart from buttons 2 and 3.
	   int button = jev instanceof MouseEvent ? ((MouseEvent)jev).getButton() : MouseEvent.NOBUTTON;
	   int modifiers = button != MouseEvent.NOBUTTON ? InputEvent.getMaskForButton(button) : jev.getModifiersEx();
	   // Only one button is reported: if several are held, button 1 wins over 2, and 2 over 3.
	   // With no button bit set, the button is left untouched.
	   if ((modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0) {
		   ev.setButton((short) 0);
	   } else if ((modifiers & InputEvent.BUTTON2_DOWN_MASK) != 0) {
		   ev.setButton((short) 1);
	   } else if ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0) {
		   ev.setButton((short) 2);
	   }

	   // Pass the originating embedded component along with the event.
	   if (jev.getComponent() instanceof ObjectPainter) {
		   ev.setObjectPainter((ObjectPainter)jev.getComponent());
	   }

	   // Dispatch comes last because callers read isDefaultCancelled() right after this returns.
	   myfactory.cssLayout.handleEvent(ev); // dispatch message
}

   //////////////////////////////////////////////////////////////////////////
   // FocusListener
   //
   public void focusGained(FocusEvent ev) {
	   // Focus on any listened component makes the pilot active; focusLost does nothing.
	   myfactory.docView.pilot.
		   getPilotContext().becameActive();
   }
   public void focusLost(FocusEvent ev) {
   }


   //////////////////////////////////////////////////////////////////////////
   // KeyListener
   //
   private void dispatchKeyEvent(int kEventId, KeyEvent jev) {
	   // create it
	   DOMUIEvent ev = (DOMUIEvent) myfactory.theDocument
		   .createDOMEvent(kEventId);
	   // map keys and modifiers
	   ev.setKeyCode(jev.getKeyCode());
	   ev.setCharCode(jev.getKeyChar());
	   handleUiEvent(ev, jev);
	   // Consuming the AWT event when a DOM handler cancelled the default keeps later AWT
	   // processing from acting on it.
	   if (ev.isDefaultCancelled()) {
		   jev.consume();
	   }
   }
   public void keyTyped(KeyEvent ev) {
	   dispatchKeyEvent(DOMEvent.KEYPRESS, ev);
   }
   public void keyPressed(KeyEvent ev) {
	   dispatchKeyEvent(DOMEvent.KEYDOWN, ev);
   }
   public void keyReleased(KeyEvent ev) {
	   dispatchKeyEvent(DOMEvent.KEYUP, ev);
   }

   //////////////////////////////////////////////////////////////////////////
   // MouseListener, MouseMotionListener
   //
   private DOMUIEvent createMouseEvent(MouseEvent jev) {
	   DOMUIEvent ev = null;
	   int x=computeX(jev);
	   int y=computeY(jev);
	   int domEventId=-1;
	   // MOUSE_CLICKED produces no DOM event: the id stays -1 and null is returned, so a click
	   // only moves focus.
	   switch (jev.getID()) {
	   case MouseEvent.MOUSE_CLICKED:
		   // a click on the document canvas gives it the focus
		   if (jev.getSource()==myfactory.docView.docPanel)
			   myfactory.docView.docPanel.requestFocus();
		   break;
	   case MouseEvent.MOUSE_PRESSED:
		   domEventId=DOMEvent.MOUSEDOWN;
		   break;
	   case MouseEvent.MOUSE_RELEASED:
		   domEventId=DOMEvent.MOUSEUP;
		   break;
	   case MouseEvent.MOUSE_MOVED:
	   case MouseEvent.MOUSE_DRAGGED:
		   domEventId=DOMEvent.MOUSEMOVE;
		   break;
	   case MouseEvent.MOUSE_ENTERED:
		   domEventId=DOMEvent.MOUSEOVER;
		   break;
	   case MouseEvent.MOUSE_EXITED:
		   domEventId=DOMEvent.MOUSEOUT;
		   break;
	   default:
		   domEventId=-1;
		   break;
	   }
	   if (domEventId >= 0) {
		   ev = (DOMUIEvent) myfactory.theDocument.createDOMEvent(domEventId);
		   ev.setPosX(x);
		   ev.setPosY(y);
		   // compute scroll position
		   ev.setScrollX(myfactory.docView.docPanel.sx);
		   ev.setScrollY(myfactory.docView.docPanel.sy);
		   // compute client pos
		   ev.setClientCoords(x,y);
		   // try to get screen pos, relative to upper left of monitor
		   try {
			   Component comp = jev.getComponent();
			   // getLocationOnScreen needs a showing component; otherwise screen coordinates stay
			   // unset. Any exception is swallowed so the event is still dispatched.
			   if (comp.isShowing()) {
				   Point pt = comp.getLocationOnScreen();
				   ev.setScreenCoords(pt.x + jev.getX(), pt.y + jev.getY());
			   }
		   }
		   catch (Exception ex) {
		   }
	   }
	   return ev;
   }

   /**
    * Adds the offsets of the source and its ancestors below the canvas. Example: a widget at x=10
    * inside a panel at x=30 on the canvas, event x=5, gives 45. If the canvas is not an ancestor,
    * the walk runs to the top.
    */
   private int computeX(MouseEvent jev) {
	   int x=0;
	   Component comp = jev.getComponent();
	   while (comp != null && comp != myfactory.docView.docPanel) {
		   x+=comp.getLocation().x;
		   comp = comp.getParent();
	   }
	   return x + jev.getX();
   }

   private int computeY(MouseEvent jev) {
	   int y=0;
	   Component comp = jev.getComponent();
	   while (comp != null && comp != myfactory.docView.docPanel) {
		   y+=comp.getLocation().y;
		   comp = comp.getParent();
	   }
	   return y + jev.getY();
   }

   private void dispatchMouseEvent(MouseEvent jev) {
	   DOMUIEvent ev = createMouseEvent(jev);
	   // Null for clicks and unknown event ids; nothing is dispatched.
	   if (ev == null) {
		   return;
	   }
	   handleUiEvent(ev, jev);
	   if (ev.isDefaultCancelled()) {
		   jev.consume();
	   }
   }

   //Invoked when the mouse has been moved.
   public void mouseMoved(MouseEvent ev) {
	   dispatchMouseEvent(ev);
   }

   //Invoked when a mouse button is pressed on a component and then dragged.
   public void mouseDragged(MouseEvent ev){
	   dispatchMouseEvent(ev);
   }

   //Invoked when the mouse button has been clicked (pressed and released) on a component.
   public void mouseClicked(MouseEvent ev){
	   dispatchMouseEvent(ev);
   }

   //Invoked when the mouse enters a component.
   public void mouseEntered(MouseEvent ev){
	   dispatchMouseEvent(ev);
   }

   //Invoked when the mouse exits a component.
   public void mouseExited(MouseEvent ev){
	   dispatchMouseEvent(ev);
   }

   //Invoked when a mouse button has been pressed on a component.
   public void mousePressed(MouseEvent ev){
	   dispatchMouseEvent(ev);
   }

   //Invoked when a mouse button has been released on a component.
   public void mouseReleased(MouseEvent ev){
	   dispatchMouseEvent(ev);
   }
}
