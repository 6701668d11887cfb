// Stand-in for the host server's class: one test-specification field of a plug-in, keeping what
// it is given.
package myspeedserver.server;

public class TestSpecConfigField {

	public final IPlugin plugin;
	public final String name;
	public final int type;
	public final String defaultValue, spec;

	public TestSpecConfigField(IPlugin plugin, String name, int type, String defaultValue) {
		this(plugin, name, type, defaultValue, null);
	}

	public TestSpecConfigField(IPlugin plugin, String name, int type, String defaultValue, String spec) {
		this.plugin = plugin;
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
		this.spec = spec;
	}
}
