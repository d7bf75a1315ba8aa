/*
 * One ProgramCache slot: a Texture2 plus the name and key it holds.
 */
package unnamed;

class CacheEntry {
	String name;

	Texture2 program;

	Size key;
}
