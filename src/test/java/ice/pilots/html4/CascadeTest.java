/*
 * Checks the cascade as computed by the HTML pilot's layout. It covers default styles, author
 * sheets and style attributes against presentation attributes, selectors and dynamic states, the
 * user sheet, specificity and order, inheritance, relative units, shorthands, media, counters, and
 * recovery from bad CSS. Each test writes a page into the temporary folder, loads it through a
 * Browser, and reads the style of the box the layout creates for an element by id. Tests are
 * skipped when headless. Afterwards all windows are closed and the shared user style sheet is
 * emptied, so its rules do not leak into the next test.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Computed styles of pages shown through the start's own StormBase. */
public class CascadeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Browser browser;
    private ThePilot pilot;

    @After
    public void closeWindows() {
        Browser.closeAllFrames();
        DStyleSheet user = ThePilot.getUserStyleSheet();
        // The user sheet is static on ThePilot, so its rules are deleted one at a time from the
        // front until none remain.
        while (user.getCssRules().getLength() > 0) {
            user.deleteRule(0);
        }
    }

    private void open(String html) throws Exception {
        // The skip comes before any window or page is made.
        assumeFalse(GraphicsEnvironment.isHeadless());
        browser = new Browser(tmp.getRoot());
        pilot = browser.open("p.html", html);
    }

    private DElement element(String id) {
        return (DElement)((DDocument)pilot.getDocument()).getElementById(id);
    }

    private CSSBox box(String id) {
        // The style is read from the box that createBox returns for the element; an element that
        // is not displayed gives null.
        return Browser.layout(pilot).createBox(element(id));
    }

    private CSSAttribs style(String id) {
        return box(id).style;
    }

    /** The attributes of element id in dynamic state 1 hover, 2 active or 3 focus. */
    private CSSAttribs state(String id, int index) {
        // dynamicStyles maps an element to an array of attribute sets indexed by state; index 0 is
        // not used by these tests.
        return ((CSSAttribs[])Browser.layout(pilot).dynamicStyles.get(element(id)))[index];
    }

    /** The text of the list marker of id, "bullet N" for a bullet, or null. */
    private String marker(String id) throws Exception {
        // The side box holds the list marker: either a text box with the numbered label, or a
        // bullet box.
        CSSBox side = ((BlockBox)box(id)).sideBox;
        if (side == null) {
            return null;
        }
        CSSBox b = side.getFirstChild();
        if (b instanceof TextBox) {
            return b.getNode().getNodeValue();
        }
        // The bullet's private type field is read by reflection, and its value is compared only as
        // a number.
        Field type = BulletBox.class.getDeclaredField("type");
        type.setAccessible(true);
        return "bullet " + type.get(b);
    }

    /** The text of the box that :before or :after content of id made inside it. */
    private String generated(CSSBox inline) {
        // Assumes the first child of the generated box holds a text node.
        return inline.getFirstChild().getNode().getNodeValue();
    }

    @Test
    public void plainHtmlTakesTheDefaultStyle() throws Exception {
        open("<title>T</title><h1 id=h>H</h1><p id=p>x <a id=a href=q.html>q</a>"
             + "<ul><li id=li>a</ul><ol><li id=o1>a<li id=o2>b</ol>");
        // The paragraph's parent box carries the body's style.
        CSSAttribs body = box("p").parentBox.style;
        assertEquals(8, body.marginLeft);
        CSSAttribs h = style("h");
        assertEquals(41, h.display);
        assertEquals(2 * body.fontSize, h.fontSize);
        assertEquals(Font.BOLD, h.fontStyle);
        // The h1 top margin is 0.67 of its font size, truncated: with a 32 px font it is 21.
        assertEquals((int)(.67f * h.fontSize), h.marginTop);
        assertEquals(body.fontSize, style("p").marginBottom);
        assertEquals(Color.blue, style("a").color);
        assertEquals(1, style("a").textDecoration);
        // The title is not displayed, so it gets no box.
        assertNull(Browser.layout(pilot).createBox(
            (DElement)((DDocument)pilot.getDocument()).getElementsByTagName("title").item(0)));
        assertEquals("bullet 97", marker("li"));
        assertEquals("2.", marker("o2"));
    }

    @Test
    public void authorSheetsAndStyleAttributesWinOverPresentationAttributes() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        browser = new Browser(tmp.getRoot());
        // l.css imports i.css, so the imported #i padding applies too.
        browser.file("l.css", "@import \"i.css\";\n#l { color: maroon }");
        browser.file("i.css", "#i { padding: 1em }");
        browser.file("pr.css", "#l { color: red }");
        open("<link rel=stylesheet href=l.css><link rel=stylesheet href=pr.css media=print>"
             + "<style>font { color: blue }</style><style media=print>#l { font-size: 40px }</style>"
             + "<body bgcolor=yellow text=gray marginwidth=3><p id=l>l<p id=i>i"
             + "<font id=f color=red size=7 style='font-size: 10px'>f</font>"
             + "<table><tr><td id=td bgcolor=red style='background: lime' align=right>c</table>");
        CSSAttribs body = box("l").parentBox.style;
        // bgcolor applies because no author rule sets the body background.
        assertEquals(Color.yellow, body.backgroundColor);
        // marginwidth=3 replaces the default body margin of 8 checked in the first test.
        assertEquals(3, body.marginLeft);
        // text=gray sets the body colour, which #i inherits.
        assertEquals(Color.gray, style("i").color);
        assertEquals(new Color(0x800000), style("l").color);
        // The print-only style element does not change #l's font size, and pr.css, also
        // print-only, does not make it red.
        assertEquals(body.fontSize, style("l").fontSize);
        assertEquals(body.fontSize, style("i").paddingLeft);
        // The author rule for font beats the color attribute.
        assertEquals(Color.blue, style("f").color);
        // The style attribute's 10px beats size=7.
        assertEquals(10, style("f").fontSize);
        // The style attribute's background beats the bgcolor attribute.
        assertEquals(Color.green, style("td").backgroundColor); // lime
        // align=right still applies because no rule sets text-align.
        assertEquals(3, style("td").textAlign);
    }

    @Test
    public void selectorsPickTheirElements() throws Exception {
        open("<style>.c { color: red } #i { color: green } [title] { font-style: italic }"
             + " [lang|=en] { margin-left: 5px } [class~=b] { margin-right: 6px }"
             + " div span { padding-left: 1px } div > span { padding-right: 2px }"
             + " h2 + p { margin-top: 0 } p:first-child { color: teal }"
             + " a:hover { color: orange } a:active { color: olive } a:focus { color: navy }"
             + " #q:before { content: \"Q: \" } #q:after { content: attr(title) }</style>"
             + "<div><p id=fc>f</p><span id=s1>s<b><span id=s2>t</span></b></span></div>"
             + "<h2>h</h2><p id=adj class='a b' title=t lang=en-GB>p</p><p id=c class=c>c"
             + "<p id=i class=c>i<p><a id=a href=x.html>a</a><p id=q title=A>q");
        assertEquals(Color.red, style("c").color);
        // #i outranks .c by specificity, even though both rules match.
        assertEquals(new Color(0x008000), style("i").color);
        // p:first-child matches fc, the first child of the div.
        assertEquals(new Color(0x008080), style("fc").color);
        CSSAttribs adj = style("adj");
        assertEquals(Font.ITALIC, adj.fontStyle);
        assertEquals(5, adj.marginLeft);
        assertEquals(6, adj.marginRight);
        // h2 + p sets margin-top to 0 only on the paragraph right after the h2.
        assertEquals(0, adj.marginTop);
        assertEquals(1, style("s1").paddingLeft);
        assertEquals(2, style("s1").paddingRight);
        // s2 is inside the div but is a child of b, so only the descendant rule applies and its
        // right padding stays 0.
        assertEquals(1, style("s2").paddingLeft);
        assertEquals(0, style("s2").paddingRight);
        // The hover, active and focus rules each land in their own state slot and leave the normal
        // style alone.
        assertEquals(new Color(0xffa500), state("a", 1).color);
        assertEquals(new Color(0x808000), state("a", 2).color);
        assertEquals(new Color(0x000080), state("a", 3).color);
        assertEquals("Q: ", generated(box("q").getFirstChild()));
        ((DAnchorElement)element("a")).setVisited(true);
        // After marking the link visited, layoutChanged and settle wait for the new layout before
        // the style is read again.
        Browser.layout(pilot).layoutChanged();
        browser.settle("main");
        assertEquals(new Color(0x800080), style("a").color);
    }

    @Test
    public void anExactDashMatchAndSuffixesRightAfterAnAttributeSelectTheElementItself()
            throws Exception {
        // [lang|=en] must also match a lang of exactly en. The selectors after [title] apply to
        // the same p element, not to a descendant.
        open("<style>[lang|=en] { margin-left: 5px } p[title]:first-child { margin-right: 6px }"
             + " p[title].x { padding-left: 1px }</style><div><p id=p lang=en title=t class=x>p</div>");
        CSSAttribs p = style("p");
        assertEquals(5, p.marginLeft);
        assertEquals(6, p.marginRight);
        assertEquals(1, p.paddingLeft);
    }

    @Test
    public void theUserSheetComesBetweenDefaultAndAuthorRules() throws Exception {
        // Rules are inserted at 0 and then at 1, so they keep this order in the user sheet.
        ThePilot.getUserStyleSheet().insertRule("p { color: green; margin-top: 0 }", 0);
        ThePilot.getUserStyleSheet().insertRule("body { background-color: green }", 1);
        open("<style>p.a { color: red }</style><body bgcolor=yellow><p id=u>u<p id=a class=a>a");
        // The user rule beats the default paragraph style.
        assertEquals(new Color(0x008000), style("u").color);
        assertEquals(0, style("u").marginTop);
        // The author rule p.a beats the user rule p.
        assertEquals(Color.red, style("a").color);
        // The bgcolor attribute still wins over the user's body rule, so presentation attributes
        // rank above the user sheet.
        assertEquals(Color.yellow, box("u").parentBox.style.backgroundColor);
    }

    @Test
    public void specificityThenSourceOrderDecide() throws Exception {
        open("<style>div#x.y { color: red } div.y { color: blue } .y { color: lime }"
             + " #o { color: red } #o { color: fuchsia; margin-left: 1px } p { margin-left: 4px }"
             + " * { margin-left: 2px }</style><div id=x class=y>x</div><div id=z class=y>z</div>"
             + "<div id=o style='margin-left: 3px'>o</div><p id=p>p");
        // div#x.y, with one id, one class and one type, outranks div.y and .y.
        assertEquals(Color.red, style("x").color);
        assertEquals(Color.blue, style("z").color);
        // The two #o rules have equal specificity, so the later one, fuchsia, wins; Color.magenta
        // is that colour.
        assertEquals(Color.magenta, style("o").color);
        // The style attribute's 3px beats the 1px from #o.
        assertEquals(3, style("o").marginLeft);
        // The type selector p beats *, even though * comes later.
        assertEquals(4, style("p").marginLeft);
    }

    @Test
    public void inheritedPropertiesPassDownAndOthersDoNot() throws Exception {
        open("<style>div { color: red; font-family: monospace; margin-left: 10px;"
             + " border: 2px solid blue; background: yellow } p { color: green }"
             + " #c { color: inherit; border: inherit }</style>"
             + "<div><span id=s>s</span><p id=c>c</p></div>");
        CSSAttribs s = style("s");
        // color and font-family pass down to the span, while margin, border and background do not.
        assertEquals(Color.red, s.color);
        assertEquals(FontCache.findFontIndex("monospace"), s.fontFamily);
        assertEquals(0, s.marginLeft);
        assertEquals(0, s.borderLeftWidth);
        assertNull(s.backgroundColor);
        CSSAttribs c = style("c");
        // inherit takes the div's red rather than the p rule's green, and copies the div's border
        // width, style and colour.
        assertEquals(Color.red, c.color);
        assertEquals(2, c.borderTopWidth);
        assertEquals(150, c.borderTopStyle);
        assertEquals(Color.blue, c.borderTopColor);
    }

    @Test
    public void emAndPercentSizesFollowTheFontSize() throws Exception {
        open("<style>div { font-size: 20px } p { font-size: 150%; margin-left: 1em; text-indent: 2ex }"
             + " span { font-size: .5em } h1 { font-size: 10px } #l { font-size: larger }"
             + " #w { width: 50%; margin-left: 10% }</style><div><p id=p>p<span id=s>s</span></p>"
             + "<h1 id=h>h</h1><div id=l>l</div><div id=w>w</div><font id=f size=7>f</font></div>");
        CSSAttribs p = style("p");
        // 150% of the div's 20px gives 30, so 1em is 30. 2ex also gives 30, so an ex counts as
        // half the font size here.
        assertEquals(30, p.fontSize);
        assertEquals(30, p.marginLeft);
        assertEquals(30, p.textIndent);
        // .5em of the p's 30px gives 15.
        assertEquals(15, style("s").fontSize);
        assertEquals(10, style("h").fontSize);
        // The default h1 margin of .67em at 10px is 6.7, truncated to 6.
        assertEquals(6, style("h").marginTop);
        // larger steps one size up from the div's 20px.
        assertEquals(FontCache.stepFontSize(1, 20), style("l").fontSize);
        CSSAttribs w = style("w");
        // The 50% width and 10% margin are kept as the numbers written, and the test expects both
        // bits of 0x100080 to be set in flags.
        assertEquals(50, w.width);
        assertEquals(10, w.marginLeft);
        assertEquals(0x100080, w.flags & 0x100080);
        // size=7 follows the layout's zoom.
        assertEquals(FontCache.getFontSize(7, Browser.layout(pilot).zoom), style("f").fontSize);
    }

    @Test
    public void shorthandsSetTheirLonghands() throws Exception {
        open("<style>#m { margin: 1px 2px 3px; padding: 4px 5px }"
             + " #b { border: dashed 4px red; border-left: none } #s { border-style: solid }"
             + " #f { font: italic bold 20px/30px \"Courier New\", monospace }"
             + " #g { background: yellow url(none.png) } ul.n { list-style: none }"
             + " ul.q { list-style: square inside }</style><p id=m>m<p id=b>b<p id=s>s<p id=f>f"
             + "<p id=g>g<ul class=n><li id=n>n</ul><ul class=q><li id=q>q</ul>");
        CSSAttribs m = style("m");
        // margin 1px 2px 3px has no fourth value, so left copies right (2); padding 4px 5px gives
        // 4 at top and bottom and 5 at the sides.
        assertEquals("1 2 3 2 4 5 4 5", m.marginTop + " " + m.marginRight + " " + m.marginBottom
                     + " " + m.marginLeft + " " + m.paddingTop + " " + m.paddingRight + " "
                     + m.paddingBottom + " " + m.paddingLeft);
        CSSAttribs b = style("b");
        assertEquals(4, b.borderTopWidth);
        assertEquals(149, b.borderTopStyle);
        assertEquals(Color.red, b.borderTopColor);
        // border-left: none comes after border, so it zeroes the left width only.
        assertEquals(0, b.borderLeftWidth);
        // border-style alone leaves the default width, which is 3 here.
        assertEquals(3, style("s").borderBottomWidth);
        CSSAttribs f = style("f");
        assertEquals(Font.BOLD | Font.ITALIC, f.fontStyle);
        assertEquals(20, f.fontSize);
        assertEquals(30, f.lineHeight);
        // The test expects the family list to resolve to monospace's index.
        assertEquals(FontCache.findFontIndex("monospace"), f.fontFamily);
        assertEquals(Color.yellow, style("g").backgroundColor);
        // url(none.png) still sets a background image, although the page never wrote that file.
        assertNotNull(style("g").backgroundImage);
        // list-style none leaves no marker at all.
        assertNull(marker("n"));
        assertEquals("bullet 99", marker("q"));
    }

    @Test
    public void rulesForOtherMediaAreLeftOut() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        browser = new Browser(tmp.getRoot());
        browser.file("p.css", "#a { color: red }");
        browser.file("s.css", "#a { margin-left: 4px }");
        open("<style>@import url(p.css) print; @import 's.css' screen, projection;"
             + " @media print { #a { font-size: 40px } } @media screen, print { #a { padding-left: 3px } }"
             + " @media all { #a { padding-right: 2px } } @page { margin: 1cm } #a { margin-right: 1px }"
             + " @font-face { font-family: x } #a { text-indent: 5px }</style><p id=a>a");
        CSSAttribs a = style("a");
        // p.css is imported for print only, so the colour stays black; the print-only @media rule
        // leaves the font size unchanged.
        assertEquals(Color.black, a.color);
        assertEquals(4, a.marginLeft);
        assertEquals(box("a").parentBox.style.fontSize, a.fontSize);
        assertEquals(3, a.paddingLeft);
        assertEquals(2, a.paddingRight);
        // @page and @font-face are skipped without losing the rules that follow them.
        assertEquals(1, a.marginRight);
        assertEquals(5, a.textIndent);
    }

    @Test
    public void countersNumberMarkersInTheirListStyle() throws Exception {
        open("<style>ol.r { list-style-type: upper-roman } ol.a { list-style-type: lower-alpha }"
             + " div { counter-reset: s } h3 { counter-increment: s }"
             + " h3:before { content: counters(s, \"-\") }</style>"
             + "<ol class=r><li>a<li>b<li>c<li id=r4>d</ol><ol class=a><li>a<li id=a2>b</ol>"
             + "<ol><li>a<ol><li>x<li id=d22>y</ol><li id=d2>b</ol>"
             + "<div><h3>x</h3><div><h3>a</h3><h3 id=h>b</h3></div></div>");
        // upper-roman turns the fourth item into IV.
        assertEquals("IV.", marker("r4"));
        assertEquals("b.", marker("a2"));
        // The nested list numbers on its own, so y is its second item, and the outer b is still
        // second.
        assertEquals("2.", marker("d22"));
        assertEquals("2.", marker("d2"));
        // counters joins every s in scope: the outer div's s is 1 after one h3, and the inner
        // div's s reaches 2, giving 1-2.
        assertEquals("1-2", generated(box("h").getFirstChild()));
    }

    @Test
    public void countersPutNoSeparatorAfterTheLastValue() throws Exception {
        open("<style>div { counter-reset: s t } h3 { counter-increment: s }"
             + " h3:before { content: counters(s, \"-\") }</style><div><h3 id=h>a</h3></div>");
        // With a single s in scope there is one value and no trailing separator; t is reset but
        // never used.
        assertEquals("1", generated(box("h").getFirstChild()));
    }

    @Test
    public void badRulesAndValuesAreSkipped() throws Exception {
        // The HTML comment markers inside the style element and the missing import are skipped
        // without losing the rules between them.
        open("<style><!-- @import 'missing.css'; p { color: #00f } /* c */"
             + " #x { color: bogus; colour: red; margin-left: 3px } #bad { background #f00 }"
             + " #good { background: #0f0 } #b2 { color:red; background #f00; height:20px }"
             + " #e { color: ; margin-left: 2px } --></style><p id=x>x<p id=good>g<p id=b2>b<p id=e>e");
        CSSAttribs x = style("x");
        // bogus is not a colour, so the p rule's #00f stays; the unknown colour property is
        // dropped, and margin-left still applies.
        assertEquals(Color.blue, x.color);
        assertEquals(3, x.marginLeft);
        // #bad lacks its colon, yet the next rule, #good, still applies.
        assertEquals(Color.green, style("good").backgroundColor);
        // Inside #b2, the declaration with no colon is dropped, while the ones before and after it
        // hold.
        assertEquals(Color.red, style("b2").color);
        assertEquals(20, style("b2").height);
        // An empty colour value is dropped without losing the next declaration.
        assertEquals(2, style("e").marginLeft);
    }

    @Test
    public void quotedValuesEndAtTheirOwnQuoteAndKeepTheirInnerQuotes() throws Exception {
        open("<style>#q:before { content: \"it's\" } #f { font-family: \"A\", \"B\" }"
             + " #q { margin-left: 9px }</style><p id=q>q");
        // The double-quoted string keeps its apostrophe and ends only at its own closing quote, so
        // the #q rule after it is still read.
        assertEquals("it's", generated(box("q").getFirstChild()));
        assertEquals(9, style("q").marginLeft);
        DStyleSheet sheet = (DStyleSheet)((DDocument)pilot.getDocument()).getStyleSheets().item(0);
        // Rule 1 is #f, the second rule in the sheet; its font-family value keeps the quotes
        // around each name.
        assertEquals("\"A\", \"B\"",
                     ((DCSSRule)sheet.getCssRules().item(1)).style.getPropertyValue("font-family"));
    }
}
