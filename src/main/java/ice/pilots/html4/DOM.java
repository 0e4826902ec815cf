/*
 * Builds the documents, style sheets and style declarations the pilot uses. createDDocument also
 * marks the new document as HTML or not. The other two methods pass their arguments straight to
 * the constructors.
 */
package ice.pilots.html4;

/**
 * Makes the documents, style sheets and style declarations of the pilot. One instance is shared.
 */
public class DOM {
    static DOM instance;

    DDocument createDDocument(boolean html) {
        DDocument doc = new DDocument();
        doc.setHtmlDocument(html);
        return doc;
    }

    DStyleSheet createDStyleSheet(int namespaceId, DNode ownerNode, String href, String title) {
        return new DStyleSheet(namespaceId, ownerNode, href, title);
    }

    DStyleDeclaration createDStyleDeclaration(DCSSRule rule, DElement owner) {
        return new DStyleDeclaration(rule, owner);
    }
}
