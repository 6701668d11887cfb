// Stand-in for the host server's class: one applet configuration field of a plug-in, keeping
// what it is given.
package myspeedserver.server;

public class AppletConfigField {

	public final String name;
	public final byte type;
	public final String value;
	public final boolean flag;

	public AppletConfigField(String name, byte type, String value, boolean flag) {
		this.name = name;
		this.type = type;
		this.value = value;
		this.flag = flag;
	}
}
