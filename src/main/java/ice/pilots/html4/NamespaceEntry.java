package ice.pilots.html4;

class NamespaceEntry {
	/**
	 * The node stays null until the declaring element is created.
	 */
	DNode node; // or null for current element
	int namespaceId;
	/**
	 * The prefix is null for default-namespace entries.
	 */
	String prefix;

	NamespaceEntry(DNode node, int namespaceId, String prefix) {
		this.node = node;
		this.namespaceId = namespaceId;
		this.prefix = prefix;
	}
}
