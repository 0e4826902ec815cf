package ice.pilots.html4;

import java.awt.Color;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.stylesheets.StyleSheetList;

// Matcher of DElement to CSSDecl in the order of cascade.


/** The CSSMatcher matches a DElement to an (ordered) list of CSSDecl's.
  *
  */
class CSSMatcher {

	private CSSManager manager;
	private String medium;

	// All CSSRules ordered by specificity and source order.
	// Indexed on last simple selector tag (OPTIMIZATION).
	private DCSSRule[] rulesByTag;

	// List of CSSDecl's found while trying to match an DElement,
	// in increasing cascading order, with the selector kind of each.
	private CSSDecl[] matchedDecls = new CSSDecl[50];
	private byte[] matchedKinds = new byte[50];
	private int matchCount;

	// Special rule for fictitious HTML presentation attributes,
	// inserted among the rules with author specificity
	private DCSSRule htmlRule;


	CSSMatcher(CSSManager manager, String medium) {
		this.manager = manager;
		this.medium = medium;
		htmlRule = new DCSSRule(CSSRule.STYLE_RULE, null, null);
		htmlRule.selector = new Selector();
		// Equal to the author offset, so every author rule sorts after it.
		htmlRule.selector.specificity = 20000;
		// Tag index 0 holds the list tried on every element, so this rule applies to all of them.
		htmlRule.selector.add(new SimpleSelector(0));
		// htmlRule's style comes from the shared DOM instance, created here if absent.
		if (DOM.instance == null) DOM.instance = new DOM();
		htmlRule.style = DOM.instance.createDStyleDeclaration(htmlRule, null);
		// Declaration id 1000 stands for the HTML presentation attributes
		htmlRule.style.firstDecl =
			new CSSDecl(1000, 0, null);
		build();
	}

	final void build() {

		// Create list of style rules ordered by specificity and source order
		htmlRule.next = null;
		// htmlRule and its marker declaration are reused by every build, so links left from a
		// previous build are cut first.
		htmlRule.style.firstDecl.next = null;
		// Sized to the tag count, so every tag index in range has a slot.
		rulesByTag = new DCSSRule[Names.instance.getNumTags()];

		// Sheets are added by origin: default at offset 0, user at 10000, author at 20000.
		DStyleSheet sheet = CSSManager.getUaStyleSheet();
		if (sheet != null && !sheet.getDisabled()
					&& sheet.media.matches(medium))
			addRules(sheet.getCssRules(), 0);

		sheet = CSSManager.getEmptyStyleSheet();
		if (sheet != null && !sheet.getDisabled()
					&& sheet.media.matches(medium))
			addRules(sheet.getCssRules(), 10000);

		// Inserted after the default and user rules (at most 19999) and before any author rule is
		// added, so every author rule, being 20000 or more, lands after it and overrides the
		// presentation attributes.
		insertHtmlRule();

		StyleSheetList sheets = manager.doc.getStyleSheets();
		for (int i = 0; i < sheets.getLength(); i++) {
			sheet = (DStyleSheet)sheets.item(i);
			if (sheet.getDisabled())
				continue;
			if (!sheet.media.matches(medium))
				continue;

			addRules(sheet.getCssRules(), 20000);
		}
	}

	// Insert HTML rule into list of rules
	private final void insertHtmlRule() {

		// Find insertion point
		DCSSRule rule = htmlRule;
		Selector selector = htmlRule.selector;

		// Same ordered insertion as in addRules, on the untagged list.
		DCSSRule listRule = rulesByTag[0];
		if (listRule == null || selector.specificity < listRule.selector.specificity) {
			rulesByTag[0] = rule;
			rule.next = listRule;
			return;
		}
		while (listRule.next != null
				&& selector.specificity >= listRule.next.selector.specificity)
			listRule = listRule.next;
		rule.next = listRule.next;
		listRule.next = rule;
	}

	private final void addSheet(DStyleSheet sheet, int specificity) {

		if (sheet.getDisabled())
			return;
		if (!sheet.media.matches(medium))
			return;

		addRules(sheet.getCssRules(), specificity);
	}

	private final void addRules(CSSRuleList rules, int specificity) {

		// Add style rules to list ordered by specificity and source order
		for (int i = 0; i < rules.getLength(); i++) {
			DCSSRule rule = (DCSSRule)rules.item(i);
			DCSSRule listRule;
			switch (rule.getType()) {
			case CSSRule.STYLE_RULE:
				// The lists are linked through each rule's next field, so every rule is linked
				// through a fresh copy that shares the selector and style; the sheet's own rule
				// objects keep their links, and matchers sharing a sheet do not relink each other.
				// Copy style rules(!!)
				DCSSRule copy = new DCSSRule(
					CSSRule.STYLE_RULE, null, null);
				copy.selector = rule.selector;
				copy.style = rule.style;
				rule = copy;

				Selector selector = rule.selector;
				// Offsets are added into the Selector object itself, so the < 10000 test keeps a
				// rebuild from adding them twice. A user selector of 11 becomes 10011 and an
				// author one 20011, and on the next build both fail the test and stay as they are.
				// This holds only while base specificities stay below 10000.
				if (selector.specificity < 10000
						&& specificity > 0)
					selector.specificity += specificity;

				// lastElement needs at least one simple selector; an empty Vector throws
				// NoSuchElementException.
				SimpleSelector last =
					(SimpleSelector)selector.simples.lastElement();
				int designation = last.tagCode;
				// A rule whose last simple selector has a tag index outside the table is never
				// linked, so it matches nothing.
				if (designation >= 0 && designation < rulesByTag.length) {
					listRule = rulesByTag[designation];
					// Each list is kept in ascending specificity, and a rule goes after every rule
					// of equal specificity, so at a tie the rule added later is applied later and
					// wins.
					if (listRule == null || selector.specificity
							< listRule.selector.specificity) {
						rulesByTag[designation] = rule;
						rule.next = listRule;
					} else {
						while (listRule.next != null
								&& selector.specificity >= listRule.next.selector.specificity)
							listRule = listRule.next;
						rule.next = listRule.next;
						listRule.next = rule;
					}
				}
				break;
			case CSSRule.IMPORT_RULE:
				// Imported rules take the importer's offset and are inserted when the @import is
				// reached, so at equal specificity they precede the sheet's later rules.
				if (rule.importedSheet != null)
					addSheet(rule.importedSheet, specificity);
				break;
			case CSSRule.MEDIA_RULE:
				// A non-matching @media block is skipped together with all its nested rules.
				if (!rule.media.matches(medium))
					continue;

				addRules(rule.childRules, specificity);
				break;
			}
		}
	}

	CSSBox createBox(DElement element, CSSBox parentBox, CSSLayout layout) {

		int zoom = layout.zoom;

		// Find CSSDecl's that match the DElement (storing in matchedDecls)
		byte dynamic = collectMatches(element);
		// Bits 1, 2 and 4 are this element's dynamic states; 8 marks :before rules and 0x10 marks
		// :after rules.
		byte dynamicKind = (byte)(dynamic & 7); // this element

		// Create new CSSBox and associate
		CSSAttribs parentAttr = null;
		CSSAttribs cumulativeAttr;

		if (parentBox != null) {
			parentAttr = parentBox.style;

			// Start from the parent's values and inherit its dynamic kind
			cumulativeAttr = new CSSAttribs(parentAttr);
			// A parent's state passes down only when the element has no state of its own. Its bits
			// are also set, so the state attributes below are computed for this element too.
			if (parentBox.dynamic > 0 && dynamicKind == 0) {
				dynamicKind = parentBox.dynamic; // parent's dynamic
				dynamic |= dynamicKind;
			}
		} else {
			cumulativeAttr = new CSSAttribs(zoom);
		}

		// Apply specified font-size to calculate values in em's
		int fontSize = cumulativeAttr.fontSize;
		// em lengths in the other declarations need the element's own font size, so font-size (id
		// 46) is resolved first; the last match in cascade order wins.
		for (int i = 0; i < matchCount; i++) {
			if (matchedKinds[i] == 0) {
				for (CSSDecl decl = matchedDecls[i]; decl != null;
						decl = decl.next)
					if (decl.id == 46) {
						fontSize =
								CSSLookup.resolveFontSize(decl, cumulativeAttr, zoom);
					} else if (decl.id == 1000 && element.elementType == 31) {
						// FONT size, at the place of the presentation attributes
						CSSAttribs font = new CSSAttribs(cumulativeAttr);
						HtmlToCss.applyHtmlStyle(element, font, parentBox, zoom);
						fontSize = font.fontSize;
					}
			}
		}
		cumulativeAttr.fontSize = fontSize;

		// Counter declarations are applied after the other declarations
		Vector reset = null;
		Vector increment = null;

		// Apply non-generated content CSSAttribs's from matching styles
		for (int i = 0; i < matchCount; i++) {
			if (matchedKinds[i] == 0) {
				for (CSSDecl decl = matchedDecls[i]; decl != null;
						decl = decl.next) {
					// Only the last counter-reset and counter-increment of type -13 are kept. They
					// are applied after the loop, reset before increment.
					if (decl.id == 36) {
						if (decl.type == -13)
							reset = (Vector)decl.value;
						continue;
					} else if (decl.id == 35) {
						if (decl.type == -13)
							increment = (Vector)decl.value;
						continue;
					} else if (decl.id == 1000) {
						// The presentation-attribute marker is expanded at its cascade place:
						// after user rules and before author rules.
						HtmlToCss.applyHtmlStyle(
									element, cumulativeAttr, parentBox, zoom);
						cumulativeAttr.fontSize = fontSize;
						continue;
					} else if (decl.id == 46) {
						// Already resolved above, so every em length uses the final size
						continue;
					}
					CSSLookup.applyDecl(cumulativeAttr, decl, zoom, parentAttr);
				}
			}
		}

		if (reset != null) {
			layout.applyCounterReset(reset);
			reset = null;
		}
		if (increment != null) {
			layout.applyCounterIncrement(increment);
			increment = null;
		}

		// Hidden borders have no width
		if (cumulativeAttr.borderTopWidth > 0) {
			if (cumulativeAttr.borderTopStyle == 8)
				cumulativeAttr.borderTopWidth = 0;
		}
		if (cumulativeAttr.borderRightWidth > 0) {
			if (cumulativeAttr.borderRightStyle == 8)
				cumulativeAttr.borderRightWidth = 0;
		}
		if (cumulativeAttr.borderBottomWidth > 0) {
			if (cumulativeAttr.borderBottomStyle == 8)
				cumulativeAttr.borderBottomWidth = 0;
		}
		if (cumulativeAttr.borderLeftWidth > 0) {
			if (cumulativeAttr.borderLeftStyle == 8)
				cumulativeAttr.borderLeftWidth = 0;
		}

		// Without printed backgrounds, white text is drawn in black
		if (cumulativeAttr.color != Color.black
					&& !layout.getPrintBack()
					&& Color.white.equals(cumulativeAttr.color))
			cumulativeAttr.color = Color.black;

		// HTML-specific: the root element is a block unless it is a table
		if (cumulativeAttr.display != 41
					&& cumulativeAttr.display != 46
					&& element == element.doc.getDocumentElement())
			cumulativeAttr.display = 41;

		// Track maximum z-index
		if (cumulativeAttr.zIndex > 0) {
			if (cumulativeAttr.zIndex > layout.maxZIndex)
				layout.maxZIndex = cumulativeAttr.zIndex;
		}

		// Set attributes for sub-elements of a TABLE only once
		boolean inTable = false;
		CSSBox box;
		switch (cumulativeAttr.display) {
		// Returns before any box, float, positioned entry or generated content is created.
		case 8:
			return null;

		case 41:
			if (cumulativeAttr.position == 126
					|| cumulativeAttr.position == 6)
				box = new PositionedBox(element, cumulativeAttr, layout, dynamicKind);
			else
				box = new BlockBox(element, cumulativeAttr, layout, dynamicKind);
			break;

		case 46:
		case 47:
			box = new TableBox(element, cumulativeAttr, layout);
			break;

		case 48:
		case 49:
		case 50:
			inTable = true;
			box = new TableRowGroupBox(element, cumulativeAttr, layout);
			break;

		case 51:
			inTable = true;
			box = new TableRowBox(element, cumulativeAttr, layout);
			break;

		case 52:
			inTable = true;
			box = new TableColBox(element, cumulativeAttr, layout, true);
			break;

		case 53:
			inTable = true;
			box = new TableColBox(element, cumulativeAttr, layout, false);
			break;

		case 54:
			inTable = true;
			box = new TableCellBox(element, cumulativeAttr, layout);
			break;

		case 55:
			inTable = true;
			box = new TableCellBox(element, cumulativeAttr, layout);
			break;

		default:
			if (cumulativeAttr.position == 126
					|| cumulativeAttr.position == 6)
				box = new PositionedBox(element, cumulativeAttr, layout, dynamicKind);
			else if ((cumulativeAttr.floating & 3) != 0)
				box = new BlockBox(element, cumulativeAttr, layout, dynamicKind);
			else if (element.elementType == 15) // BUTTON
				box = new ButtonBox(element, cumulativeAttr, layout, dynamicKind);
			else
				box = new InlineBox(element, cumulativeAttr, layout, dynamicKind);
		}

		// Only positions 124 and 125 attach to the parent, and parentBox becomes what addChild
		// returns; that box is used later for the parent's state attributes. Positions 6 and 126
		// go to the layout's lists.
		if ((cumulativeAttr.floating & 3) != 0) {
			FloatBox floatBox = new FloatBox(element, box);
			if (parentBox != null)
				parentBox = parentBox.addChild(floatBox);
		} else if (cumulativeAttr.position == 124
				|| cumulativeAttr.position == 125) {
			if (parentBox != null) {
				// A table part placed directly in a block box is wrapped in an anonymous table
				// box, and that wrapper is what the block receives.
				if (inTable && parentBox instanceof BlockBox) {
					CSSAttribs tableAttr =
						new CSSAttribs(cumulativeAttr);
					tableAttr.display = 46;
					TableBox tableBox =
						new TableBox(null, tableAttr, layout); // anonymous table box
					parentBox.addChild(tableBox);
					parentBox = tableBox.addChild(box);
				} else
					parentBox = parentBox.addChild(box);
			}
		// Store positioned boxes in lists for later layout
		} else if (cumulativeAttr.position == 6) {
			box.parentBox = parentBox;
			layout.addAbsolute(box);
		} else if (cumulativeAttr.position == 126) {
			box.parentBox = parentBox;
			layout.addFixed(box);
		}

		// Add :BEFORE content if necessary
		if ((dynamic & 8) != 0) {


			// :before
			// Pass 1: find generated content declarations
			int marker = 0;
			String content = null;
			CSSAttribs attr2 =
				new CSSAttribs(cumulativeAttr);
			for (int i = 0; i < matchCount; i++) {
				if ((matchedKinds[i] & 8) != 0) {
					for (CSSDecl decl = matchedDecls[i]; decl != null;
							decl = decl.next) {
						if (decl.id == 36) {
							if (decl.type == -13)
								reset = (Vector)decl.value;
							continue;
						} else if (decl.id == 35) {
							if (decl.type == -13)
								increment = (Vector)decl.value;
							continue;
						} else if (decl.id == 34) {
							if (decl.type == -1)
								content = (String)decl.value;
							continue;
						}
						CSSLookup.applyDecl(attr2, decl, zoom, parentAttr);
					}
				}
			}

			// Pass 2: act on counter-reset and counter-increment
			if (reset != null) {
				layout.applyCounterReset(reset);
				reset = null;
			}
			if (increment != null) {
				layout.applyCounterIncrement(increment);
				increment = null;
			}

			// Pass 3: resolve the content
			if (content != null) {
				// The attribute name is trimmed, so "attr( title )" reads title. If getAttribute
				// returns null the text stays as written.
				if (content.startsWith("attr(") && content.endsWith(")")) {
					String attrVal = element.getAttribute(
							content.substring(5, content.length() - 1).trim());
					if (attrVal != null)
						content = attrVal;
				} else if (content.startsWith("counter(")
							&& content.endsWith(")")) {
					String name;
					int commaIndex = content.indexOf(',');
					// 8 is the length of "counter(", so a name needs at least one character before
					// the comma. "counter(item, upper-roman)" gives name item and a marker looked
					// up from upper-roman; without a comma the marker is 100.
					if (commaIndex > 8) {
						name = content.substring(8, commaIndex).trim();
						marker = CSSLookup.getListStyle(
							content.substring(commaIndex + 1,
									content.length() - 1).trim());
					} else {
						name = content.substring(8, content.length() - 1).trim();
						marker = 100;
					}
					// A list marker takes the element's list-style-type
					if (attr2.display == 45 && attr2.listStyleType != 0)
						marker = attr2.listStyleType;
					if (marker == 97
							|| marker == 98
							|| marker == 99) {
						// Drawn as a bullet marker instead of text
						content = null;
					} else if (marker == 8) { // none
						content = null;
						marker = 0;
					} else {
						// Other markers yield the counter value followed by a period.
						content = String.valueOf(
							layout.getCounterValue(
								name, false, null, marker)) + ".";
					}
				} else if (content.startsWith(
							"counters(") && content.endsWith(")")) {
					String markerName = "disc", separator = ".";

					String name = null;
					int commaIndex = content.indexOf(',');
					// 9 is the length of "counters(", so a name needs at least one character
					// before the comma.
					if (commaIndex > 9) {
						name = content.substring(9, commaIndex).trim();
						int markerIndex = content.indexOf(',', commaIndex + 1);
						if (markerIndex > 0) {
							separator = content.substring(
									commaIndex + 1, markerIndex).trim().replace("\"", "");
							markerName = content.substring(
									markerIndex + 1, content.length() - 1).trim();
						} else {
							separator = content.substring(
									commaIndex + 1, content.length() - 1).trim().replace("\"", "");
						}
					}
					if (name != null) {
						content = layout.getCounterValue(
							name, true, separator, CSSLookup.getListStyle(markerName));
					} // else invalid
				} else if (content.equals("\\A")) { // HTML break
					// "\\A" is the CSS escape for a line break; it becomes a BreakBox instead of
					// text.
					content = null;
					layout.beforeBox = new BreakBox(element, attr2, layout);
				}
				// An empty result creates no box.
				if (content != null && content.length() == 0)
					content = null;
			}

			// Pass 4: create referenced box
			if (content != null || marker != 0) {
				CSSBox contentBox = null;
				CSSBox wrapperBox = null;
				if (content != null) {
					DTextNode text = element.getOwnerDDocument().
											createDTextNode(content, false);
					contentBox = new TextBox(text, layout);
				} else
					contentBox = new BulletBox(element, attr2, marker, layout);
				if (attr2.display == 41
						|| attr2.display == 45)
					wrapperBox = new BlockBox(element, attr2, layout, (byte)0);
				else
					wrapperBox = new InlineBox(element, attr2, layout, (byte)0);
				CSSBox generatedBox = wrapperBox.addChild(contentBox);
				// Display 45 attaches the box as the element's marker, and only on a BlockBox; any
				// other display makes it the layout's pending before box.
				if (attr2.display == 45) {
					if (box instanceof BlockBox) {
						((BlockBox)box).sideBox = generatedBox;
						generatedBox.setParent(box);
					}
				} else
					layout.beforeBox = generatedBox;
			}
		}

		// Add :AFTER content if necessary
		if ((dynamic & 0x10) != 0) {

			// :after
			// Pass 1: find generated content declarations
			String content = null;
			CSSAttribs attr2 =
				new CSSAttribs(cumulativeAttr);
			for (int i = 0; i < matchCount; i++) {
				if ((matchedKinds[i] & 0x10) != 0) {
					for (CSSDecl decl = matchedDecls[i]; decl != null;
							decl = decl.next) {
						if (decl.id == 34) {
							if (decl.type == -1)
								content = (String)decl.value;
							continue;
						}
						CSSLookup.applyDecl(attr2, decl, zoom, parentAttr);
					}
				}
			}

			// Pass 2: resolve the content
			if (content != null) {
				// Only attr() and "\\A" are resolved here; any other value is shown as written.
				if (content.startsWith("attr(") && content.endsWith(")")) {
					String attrVal = element.getAttribute(
							content.substring(5, content.length() - 1).trim());
					if (attrVal != null)
						content = attrVal;
				}
				if (content.equals("\\A")) // HTML break
					content = "\n";

				// Pass 3: create box
				char[] chars = content.toCharArray();
				DTextNode text = element.getOwnerDDocument().
										createDTextNode(
											chars, 0, chars.length, false);
				TextBox textBox = new TextBox(text, layout);
				layout.afterBox = new InlineBox(element, attr2,
						layout, (byte)0).addChild(textBox);
			}
		}

		// Compute the attributes of each dynamic state if necessary
		if (dynamicKind > 0) {
			box.dynamic = dynamicKind;

			// Store placeholder in dynamic map
			CSSAttribs[] styleAttribs = new CSSAttribs[4];
			styleAttribs[0] = cumulativeAttr; // before overriding by parent
			layout.dynamicStyles.put(element, styleAttribs);

			// Dynamic state 1
			if ((dynamic & 1) != 0) {
				// Each state starts from the parent's attributes for the same state; without them
				// it starts from this element's own computed attributes.
				CSSAttribs parentAttr2 = cumulativeAttr;
				if (parentBox != null) {
					parentAttr2 = layout.getPseudoAttribs(
						parentBox, 1);
					if (parentAttr2 == null)
						parentAttr2 = cumulativeAttr;
				}
				CSSAttribs attr2 =
					new CSSAttribs(parentAttr2);

				// Apply specified or inherited font-size to calculate em's
				fontSize = attr2.fontSize;
				// Font size is resolved again from the state's starting attributes, so em values
				// follow the size in that state.
				for (int i = 0; i < matchCount; i++) {
					int kind = matchedKinds[i];
					if (kind == 0
								|| kind == 1) {
						for (CSSDecl decl = matchedDecls[i]; decl != null;
								decl = decl.next)
							if (decl.id == 46) {
									fontSize = CSSLookup.resolveFontSize(
										decl, attr2, zoom);
							}
					}
				}
				attr2.fontSize = fontSize;

				// Apply declarations without dynamic state
				for (int i = 0; i < matchCount; i++) {
					if (matchedKinds[i] == 0) {
						for (CSSDecl decl = matchedDecls[i]; decl != null;
								decl = decl.next) {
							if (decl.id == 1000)
								HtmlToCss.applyHtmlStyle(
									element, attr2, parentBox, zoom);
							else
								CSSLookup.applyDecl(
									attr2, decl, zoom, parentAttr2);
						}
					}
				}

				// Apply declarations of this state
				for (int i = 0; i < matchCount; i++) {
					if ((matchedKinds[i] & 1) != 0) {
						for (CSSDecl decl = matchedDecls[i]; decl != null;
								decl = decl.next) {
							CSSLookup.applyDecl(
									attr2, decl, zoom, parentAttr2);
						}
					}
				}

				// Store the attributes of this state
				styleAttribs[1] = attr2;

				// Track maximum z-index
				if (attr2.zIndex > 0) {
					if (attr2.zIndex > layout.maxZIndex)
						layout.maxZIndex = attr2.zIndex;
				}
			}

			// Dynamic state 2, which also takes the declarations of state 1
			if ((dynamic & 2) != 0) {
				CSSAttribs parentAttr2 = cumulativeAttr;
				if (parentBox != null) {
					parentAttr2 = layout.getPseudoAttribs(
						parentBox, 2);
					if (parentAttr2 == null)
						parentAttr2 = cumulativeAttr;
				}
				CSSAttribs attr2 =
					new CSSAttribs(parentAttr2);

				// Apply specified or inherited font-size to calculate em's
				fontSize = attr2.fontSize;
				for (int i = 0; i < matchCount; i++) {
					int kind = matchedKinds[i];
					if (kind == 0
								|| kind == 1
								|| kind == 2) {
						for (CSSDecl decl = matchedDecls[i]; decl != null;
								decl = decl.next)
							if (decl.id == 46) {
								fontSize = CSSLookup.resolveFontSize(
									decl, attr2, zoom);
							}
					}
				}
				attr2.fontSize = fontSize;

				// Apply declarations without dynamic state
				for (int i = 0; i < matchCount; i++) {
					if (matchedKinds[i] == 0) {
						for (CSSDecl decl = matchedDecls[i]; decl != null;
								decl = decl.next) {
							if (decl.id == 1000)
								HtmlToCss.applyHtmlStyle(
									element, attr2, parentBox, zoom);
							else
								CSSLookup.applyDecl(
									attr2, decl, zoom, parentAttr2);
						}
					}
				}
				// Apply declarations of states 1 and 2
				for (int i = 0; i < matchCount; i++) {
					if ((matchedKinds[i] & 3) != 0) {
						for (CSSDecl decl = matchedDecls[i]; decl != null;
								decl = decl.next) {
							CSSLookup.applyDecl(
									attr2, decl, zoom, parentAttr2);
						}
					}
				}

				// Store the attributes of this state
				styleAttribs[2] = attr2;

				// Track maximum z-index
				if (attr2.zIndex > 0) {
					if (attr2.zIndex > layout.maxZIndex)
						layout.maxZIndex = attr2.zIndex;
				}
			}

			// Dynamic state 4
			if ((dynamic & 4) != 0) {
				CSSAttribs parentAttr2 = cumulativeAttr;
				if (parentBox != null) {
					// State 4 is stored at index 3, so the parent's attributes for it are looked
					// up by 3.
					parentAttr2 = layout.getPseudoAttribs(
						parentBox, 3);
					if (parentAttr2 == null)
						parentAttr2 = cumulativeAttr;
				}
				CSSAttribs attr2 =
					new CSSAttribs(parentAttr2);

				// Apply specified or inherited font-size to calculate em's
				fontSize = attr2.fontSize;
				for (int i = 0; i < matchCount; i++) {
					int kind = matchedKinds[i];
					if (kind == 0
								|| kind == 4) {
						for (CSSDecl decl = matchedDecls[i]; decl != null;
								decl = decl.next)
							if (decl.id == 46) {
								fontSize = CSSLookup.resolveFontSize(
									decl, attr2, zoom);
							}
					}
				}
				attr2.fontSize = fontSize;

				// Apply declarations without dynamic state
				for (int i = 0; i < matchCount; i++) {
					if (matchedKinds[i] == 0) {
						for (CSSDecl decl = matchedDecls[i]; decl != null;
								decl = decl.next) {
							if (decl.id == 1000)
								HtmlToCss.applyHtmlStyle(
									element, attr2, parentBox, zoom);
							else
								CSSLookup.applyDecl(
									attr2, decl, zoom, parentAttr2);
						}
					}
				}
				// Apply declarations of this state
				for (int i = 0; i < matchCount; i++) {
					if ((matchedKinds[i] & 4) != 0) {
						for (CSSDecl decl = matchedDecls[i]; decl != null;
								decl = decl.next) {
							CSSLookup.applyDecl(
									attr2, decl, zoom, parentAttr2);
						}
					}
				}

				// Store the attributes of this state
				styleAttribs[3] = attr2;

				// Track maximum z-index
				if (attr2.zIndex > 0) {
					if (attr2.zIndex > layout.maxZIndex)
						layout.maxZIndex = attr2.zIndex;
				}
			}
		}

		// Without printed backgrounds, any background color becomes white
		if (!layout.getPrintBack() && cumulativeAttr.backgroundColor != null) {
			// Only cumulativeAttr is changed; the state attributes built above keep their
			// background.
			cumulativeAttr.backgroundColor = Color.white;
		}

		return box;
	}

	// Add applicable declarations to 'matchedDecls'
	private final byte collectMatches(DElement element) {
		byte dynamic;

		matchCount = 0;
		dynamic = 0;
		DCSSRule rule1 = rulesByTag[0];
		DCSSRule rule2 = null;
		// A tag index past the table leaves only the untagged list.
		if (element.elementType < rulesByTag.length)
			rule2 = rulesByTag[element.elementType];

		// Merge the untagged rules and the element's tag rules by specificity
		while (rule1 != null && rule2 != null) {
			while (rule1 != null && rule2 != null
					&& rule1.selector.specificity
						<= rule2.selector.specificity) {
				if (rule1.selector.match(element)) {
					addDecl(rule1.style.firstDecl);
					// addDecl always advances matchCount, so matchCount-1 is the entry just added.
					matchedKinds[matchCount-1] = rule1.selector.kind;
					dynamic |= rule1.selector.kind;
				}
				rule1 = rule1.next;
			}
			while (rule1 != null && rule2 != null
					&& rule1.selector.specificity
					   > rule2.selector.specificity) {
				if (rule2.selector.match(element)) {
					addDecl(rule2.style.firstDecl);
					matchedKinds[matchCount-1] = rule2.selector.kind;
					dynamic |= rule2.selector.kind;
				}
				rule2 = rule2.next;
			}
		}
		while (rule1 != null) {
			if (rule1.selector.match(element)) {
				addDecl(rule1.style.firstDecl);
				matchedKinds[matchCount-1] = rule1.selector.kind;
				dynamic |= rule1.selector.kind;
			}
			rule1 = rule1.next;
		}
		while (rule2 != null) {
			if (rule2.selector.match(element)) {
				addDecl(rule2.style.firstDecl);
				matchedKinds[matchCount-1] = rule2.selector.kind;
				dynamic |= rule2.selector.kind;
			}
			rule2 = rule2.next;
		}
		// Inline style goes last with kind 0, so it overrides every matched rule and adds no bits
		// to the result.
		DStyleDeclaration inlineStyle = element.inlineStyle;
		if (inlineStyle != null) {
			CSSDecl decl = inlineStyle.firstDecl;
			if (decl != null) {
				addDecl(decl);
				matchedKinds[matchCount-1] = 0;
			}
		}

		return dynamic;
	}

	/**
	 * Both arrays double together, e.g. from 50 to 100, so an index is valid in either. They never
	 * shrink, and entries past matchCount are stale.
	 */
	private final void addDecl(CSSDecl decl) {
		if (matchCount >= matchedDecls.length) {
			CSSDecl[] copy = new CSSDecl[matchedDecls.length * 2];
			System.arraycopy(matchedDecls, 0, copy, 0, matchedDecls.length);
			matchedDecls = copy;

			byte[] copy2 = new byte[matchedKinds.length * 2];
			System.arraycopy(matchedKinds, 0, copy2, 0, matchedKinds.length);
			matchedKinds = copy2;
		}
		matchedDecls[matchCount++] = decl;
	}
}
