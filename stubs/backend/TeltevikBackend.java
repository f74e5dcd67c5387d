/*
 * Stand-in for the Teltevik servers: configuration, keywords, icon images and analytics batches.
 */
package backend;

public class TeltevikBackend {

	static void register(Backend backend) {
	}
}
