/*
 * Provides CSS resources for a document: two static style sheets shared by every instance, plus
 * layouts created for a media name. The user-agent sheet is built from the ua.css resource next to
 * this class, and the other sheet is left empty. Both are created on first request and kept until
 * unload clears them, after which the next call rebuilds them.
 */
package ice.pilots.html4;

import java.lang.reflect.Constructor;

class CSSManager {

    private static DStyleSheet uaStyleSheet, emptyStyleSheet; 

    DDocument doc;

    static DStyleSheet getUaStyleSheet() {
        // Exceptions thrown while building from ua.css are caught and ignored. The sheet is cached
        // either way, so a failed build is not retried until unload.
        if(uaStyleSheet == null){
            if(DOM.instance == null) DOM.instance = new DOM();
            uaStyleSheet = DOM.instance.createDStyleSheet(2, null, null, null);
            try {
				new CSSBuilder().build(uaStyleSheet, CSSManager.class.getResource("ua.css"));
			} 
			catch (Exception e) {
			}
        }
        return uaStyleSheet;
    }

    static DStyleSheet getEmptyStyleSheet() {
        if(emptyStyleSheet == null){
            if(DOM.instance == null) DOM.instance = new DOM();
            emptyStyleSheet = DOM.instance.createDStyleSheet(2, null, null, null);
        }
        return emptyStyleSheet;
    }

    static void unload(){
        uaStyleSheet = emptyStyleSheet = null;
    }

    void setDocument(DDocument doc){
        this.doc = doc;
    }

    /**
     * "screen" gives a plain CSSLayout, and "print" gives ThePrinter, or null when the document
     * disables printing. Any other name is loaded by reflection, so "tv" looks up
     * ice.pilots.html4.tvLayout with a constructor whose declared types exactly match the runtime
     * classes of doc and matcher. Any failure falls back to CSSLayout.
     */
    CSSLayout createLayout(String media){
        CSSMatcher matcher = new CSSMatcher(this, media);
        CSSLayout layout = null;
        if(media.equals("screen")){
            layout = new CSSLayout(doc, matcher);
        }
        else{
            if(media.equals("print")){
                if(doc.printDisabled) return null;
                else layout = new ThePrinter(doc, matcher);
            }
            else{
                try{
                    Class c = Class.forName("ice.pilots.html4." + media + "Layout");
				Constructor constructor = c.getDeclaredConstructor(new Class[]{ doc.getClass(), matcher.getClass() });
				layout = (CSSLayout)constructor.newInstance(new Object[]{ doc, matcher });
                }catch(Exception e){
                    layout = new CSSLayout(doc, matcher);
                }
            }
        }
        return layout;
    }

}
