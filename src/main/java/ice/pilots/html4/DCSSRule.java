/*
 * Represents one CSS rule, and which fields are filled depends on its type: selector and style for
 * a style rule, importedSheet for an import, media and childRules for a media block. getCssText
 * rebuilds the rule text from those fields and recurses into the child rules of a media block.
 * setCssText always refuses any change.
 */
package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * A style, @import or @media rule. CSSMatcher chains the style rules of the cascade through
 * next.
 */
class DCSSRule implements CSSRule {

    private short type;
    private DStyleSheet parentSheet;
    private DCSSRule parentRule;

    // A style rule
    Selector selector;
    DStyleDeclaration style;
    DCSSRule next;

    // An @import rule
    DStyleSheet importedSheet;

    // An @media rule
    DMediaList media = new DMediaList();
    DCSSRuleList childRules;

    DCSSRule(short type, DStyleSheet parentSheet, DCSSRule parentRule) {
        this.type = type;
        this.parentSheet = parentSheet;
        this.parentRule = parentRule;
    }

    public short getType() {
        return type;
    }

    public String getCssText() {
        switch (type) {
        case STYLE_RULE:
            // With no declaration the braces stay, with two spaces between them.
            return selector + " { " + (style != null ? style.getCssText() : "") + " }";
        case IMPORT_RULE:
            return "@import url(" + importedSheet.getHref() + ") " + importedSheet.media + ";";
        case MEDIA_RULE:
            StringBuffer b = new StringBuffer("@media ").append(media).append(" {");
            // Each child rule gets one space before it, so two children A and B give "@media m { A
            // B }".
            for (int i = 0; i < childRules.getLength(); i++)
                b.append(' ').append(childRules.item(i).getCssText());
            return b.append(" }").toString();
        }
        // A rule of any other type yields the empty string.
        return "";
    }

    public void setCssText(String cssText) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, cssText);
    }

    public CSSStyleSheet getParentStyleSheet() {
        return parentSheet;
    }

    public CSSRule getParentRule() {
        return parentRule;
    }
}
