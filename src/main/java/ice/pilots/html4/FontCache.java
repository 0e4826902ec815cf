/*
 * Holds static font settings and a metrics cache shared by all callers. Initialisation runs lazily
 * on first use and reads the screen resolution and the toolkit's font names. Family names resolve
 * to indexes into that name list, and metrics are cached per family index, style and size. Font
 * sizes are computed in fixed point with 256 as 1, either from a base size and a 0..6 scale or by
 * stepping a parent size up or down.
 */
package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Hashtable;

class FontCache {
    private static int baseFontSize = 10;
    static int minFontSize = 4;
    static int sansSerifIndex;
    static float resolution = 120;
    /**
     * Fixed-point factors with 256 as 1; neighbouring entries differ by about 1.2.
     */
    private static final int[] sizeTable = { // font sizes multipliers for sizes 0..6
            256, 307, 369, 442, 531, 637, 764
    };

    private static Hashtable fontMetricsCache = new Hashtable();
    /**
     * Pairs of a lowercase substring and a toolkit family; the first match wins, so order matters.
     */
    private static final String[] fontAliases = {
            "monospace", "Monospaced",
            "sansserif", "SansSerif",
            "sans-serif", "SansSerif",
            "helvetica", "SansSerif",
            "arial", "SansSerif"
    };
    private static String fontList[];
    static boolean initialized;

    static void init() {
        if (initialized) return;
        try {
            resolution = Toolkit.getDefaultToolkit().getScreenResolution();
        } catch (java.awt.HeadlessException e) {
            // Without a display the default resolution stays.
        }
        fontList = Toolkit.getDefaultToolkit().getFontList();
        initialized = true;
        sansSerifIndex = findFontIndex("SansSerif");
    }

    static float getResolution() {
        if (!initialized) init();
        return resolution;
    }

    static int findFontIndex(String fontFamily) {
        if (!initialized) init();
        fontFamily = fontFamily.toLowerCase();
        String alias = null;
        // Substring matching maps "Arial Black" to SansSerif, and "sans-serif" needs its own entry
        // because it does not contain "sansserif". Anything unmatched falls back to Serif, and an
        // alias missing from the font list gives index 0.
        for (int i = 0; i < fontAliases.length; i += 2)
            if (fontFamily.indexOf(fontAliases[i]) >= 0) {
                alias = fontAliases[i + 1];
                break;
            }
        if (alias == null)
            alias = "Serif";
        for (int i = 0; i < fontList.length; i++)
            if (fontList[i].equals(alias))
                return i;
        return 0;
    }

    static FontMetrics getFontMetrics(CSSAttribs attribs) {
        if (!initialized) init();
        // fontFamily is an index into fontList; AWT styles fit in two bits and the size sits in
        // the low 16 bits, so keys stay distinct while the size is below 65536.
        Integer hash = new Integer((attribs.fontFamily << 18) + (attribs.fontStyle << 16) + attribs.fontSize);
        FontMetrics fm = (FontMetrics) fontMetricsCache.get(hash);
        if (fm != null)
            return fm;
        Font font = new Font(fontList[attribs.fontFamily], attribs.fontStyle, attribs.fontSize);
        fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
        fontMetricsCache.put(hash, fm);
        return fm;
    }

    static void clear() {
        fontMetricsCache.clear();
    }

    static void setBaseFontSize(int baseFontSize) {
        FontCache.baseFontSize = baseFontSize;
    }

    static int getFontSize(int relative, int scale) {
        int res;
        if (!initialized) init();
        if (relative < 0)
            relative = 0;
        else if (relative > 6)
            relative = 6;
        // Base 10 with relative 3 gives 10*442>>8 = 17, and a scale of 128 then halves that to 8.
        res = (baseFontSize * sizeTable[relative]) >> 8;
        // The minimum size is enforced only when a scale other than 256 is applied.
        if (scale != 256) {
            res = (res * scale) >> 8;
            if (res < minFontSize) res = minFontSize;
        }
        return res;
    }

    static int stepFontSize(int step, int parentSize) {
        if (!initialized) init();
        if (step == 0) return parentSize;
        if (step < 0) {
            while (step < 0) {
                // Each step divides or multiplies by 307/256, so parent 16 becomes 13 one step
                // down and 19 one step up.
                parentSize = (parentSize * 256) / 307;
                step++;
            }
        } else if (step > 0) {
            while (step > 0) {
                parentSize = (parentSize * 307) >> 8;
                step--;
            }
        }
        // The minimum applies after all steps, so sizes never step below minFontSize.
        if (parentSize < minFontSize) parentSize = minFontSize;
        return parentSize;
    }

}
