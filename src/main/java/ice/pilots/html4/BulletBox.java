/*
 * A fixed ten-pixel-wide list marker that offers no break points and paints a small shape in the
 * text colour.
 */
package ice.pilots.html4;

import java.awt.Graphics;

class BulletBox extends CSSBox {
   private DElement element;
   private int type;

   BulletBox(DElement el, CSSAttribs style, int type, CSSLayout cssLayout) {
      super(style, cssLayout);
      this.type = type;
      element = el;
   }
   void dispose() {
      super.dispose();
      element = null;
   }

   DNode getNode() {
      return element;
   }
   int layout() {
      width = 10;
      return 0;
   }
   int fillRows(int breaks[], int idx) {
      return 0;
   }
   int measure(int from, int len) {
      return 10;
   }

   void paint(Graphics g, int ox, int oy, int maxDescent, int baseLine) {
      g.setColor(style.color);
      // Each shape is 4x4 from baseLine-3: 'b' draws a hollow circle, 'c' a square outline, and
      // any other type a filled circle.
      if (type == 'b') {
         g.drawOval(ox, baseLine-3, 4, 4);
      } else if (type == 'c') {
         g.drawRect(ox, baseLine-3, 4, 4);
      } else {
         g.fillOval(ox, baseLine-3, 4, 4);
      }
   }
}
