/**
 * Declares module swtjar, requiring desktop APIs and, transitively, instrumentation.
 */
module swtjar {
	requires java.desktop;
	requires transitive java.instrument;

}
