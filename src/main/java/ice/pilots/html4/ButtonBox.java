/*
 * Wraps the button's content in one inner BlockBox: children are forwarded to it, layout sizes the
 * button from the block's preferred width, and paint draws the block.
 */
package ice.pilots.html4;

import java.awt.Graphics;

class ButtonBox extends InlineBox {

   BlockBox block;

   ButtonBox(DElement el, CSSAttribs style, CSSLayout cssLayout, byte dynamic) {
      // The copy is made before display is changed below, so only the style handed to the inner
      // block gets display 41.
      super(el, new CSSAttribs(style), cssLayout, dynamic);
      style.display = 41;
      block = new BlockBox(el, style, cssLayout, dynamic);
      block.setParent(this);
      first = last = block;
   }
   void dispose() {
      block.dispose();
      block = null;
      super.dispose();
   }

   CSSBox addChild(CSSBox newChild) {
      block = (BlockBox) block.addChild(newChild);
      return this;
   }
   int layout() {
      block.measure();
      minWidth = block.minWidth;
      maxWidth = block.maxWidth;
      width = block.maxWidth;
      FloatManager flMgr = FloatManager.obtain(0, width);
      block.layout(block.maxWidth, -1, flMgr);
      flMgr.dispose();
      // shift the inner block so its margins and padding start at the button's origin
      block.ox = -block.style.marginLeft - block.style.paddingLeft;
      block.oy = -block.style.marginTop - block.style.paddingTop;
      return 0;
   }
   int fillRows(int breaks[], int idx) {
      return 0;
   }
   int measure(int from, int len) {
      return block.height;
   }

   void paint(Graphics g, int ox, int oy, int maxDescent, int baseLine) {
      // Nothing is drawn unless bit 1 of the style state is set.
      if ((style.state & 1) == 0) return;
      block.paint(g);
   }
}
