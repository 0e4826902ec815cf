package ice.pilots.html4;

import java.awt.Graphics;

class ButtonBox extends InlineBox {

   BlockBox block;

   ButtonBox(DElement el, CSSAttribs xattrMap, CSSLayout lt, byte state) {
      // The wrapper takes a copy before display is changed below, so only the inner block sees the
      // new value.
      super(el, new CSSAttribs(xattrMap), lt, state);
      xattrMap.display = 41;
      block = new BlockBox(el, xattrMap, lt, state);
      block.setOwner(this);
      first = last = block;
   }
   void dispose() {
      block.dispose();
      block = null;
      super.dispose();
   }

   CSSBox addChild(CSSBox newChild) {
      // addChild may hand back a different box, so block is reassigned. Returning this keeps the
      // button as the box callers hold.
      block = (BlockBox) block.addChild(newChild);
      return this;
   }
   int measure() {
      block.prepare();
      x = block.x;
      y = block.y;
      minHeight = block.y;
      // The inner block is laid out with its own FloatManager, which is disposed right after.
      FloatManager flMgr = FloatManager.create(0, minHeight);
      block.layout(block.y, -1, flMgr);
      flMgr.dispose();
      // shift the inner block so its margins and padding start at the button's origin
      block.ox = -block.attribs.marginLeft - block.attribs.paddingLeft;
      block.oy = -block.attribs.marginTop - block.attribs.paddingTop;
      return 0;
   }
   int setBreakInfo(int breaks[], int lastRemaining) {
      return 0;
   }
   int getBreakSize(int lastRemaining, int availableWidth) {
      return block.height;
   }

   void paint(Graphics g, int ox, int oy, int maxDescent, int baseLine) {
      // Nothing is painted unless state bit 1 is set.
      if ((attribs.state & 1) == 0) return;
      block.paint(g);
   }
}
