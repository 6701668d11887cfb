// Stand-in for the host server's class: the host's client connection, which the plug-in only
// receives.
package myspeedserver.server;

public class MySpeedClient {
}
