/*
 * Lays out a line break as a one-pixel-wide box: fillRows decides whether the break takes effect,
 * and measure reports its packed size only when it does.
 */
package ice.pilots.html4;

import java.awt.FontMetrics;

class BreakBox extends CSSBox {
   private DElement element;
   private int breakSize;
   private boolean breakAllowed = false;

   /*\
   |*| Construction -- Disposal
  \*/

   BreakBox(DElement el, CSSAttribs style, CSSLayout cssLayout) {
      super(style, cssLayout);
      element = el;
      minWidth = 1;
      width = 1;
      FontMetrics fm = style.getMetrics();
      // With descent 3 and height 15, breakSize becomes (3<<16)+12 = 196620.
      int descent = fm.getDescent();
      // descent in the high half, ascent part of the line height in the low half
      breakSize = (descent << 16) + fm.getHeight() - descent;
   }
   
   void dispose() {
      super.dispose();
      element = null;
   }

   /*\
   |*| Information and Query
  \*/

   DNode getNode() {
      return element;
   }
   int layout() {
      return 1;
   }

   /*\
   |*| Breaking
  \*/

   int fillRows(int[] breaks, int idx) {
      // Reset on every call so a result from an earlier pass never reaches measure.
      breakAllowed = false;
      if (idx == 0) {
         if (parentBox instanceof BlockBox) {
            DNode node = parentBox.getNode();
            if (node == null || node.elementType != 14) {
               breakAllowed = true;
            }
         } else {
            if (parentBox instanceof InlineBox) {
               InlineBox inlineBox = (InlineBox) parentBox;
               if (inlineBox.first == this) {
                  breakAllowed = true;
               }
            } else {
               breakAllowed = true;
            }
         }
      } else {
         // Past the first entry, the break counts only when the entry before it is negative, as
         // this method itself writes -1.
         if (breaks[idx-1] < 0) {
            breakAllowed = true;
         }
      }
      breaks[idx] = -1;
      return 1;
   }

   int measure(int from, int len) {
      return breakAllowed ? breakSize : 0;
   }
}
