// Stand-in for the host server's class: one database field of a plug-in's results, keeping what
// it is given.
package myspeedserver.server;

public class DatabaseField {

	public final IPlugin plugin;
	public final String name, title, description, units;
	public final short type;
	public final int value1, value2;
	public final boolean flag;
	public final int value3, divisor;

	public DatabaseField(IPlugin plugin, String name, String title, String description, String units, short type, int value1, int value2, boolean flag, int value3) {
		this(plugin, name, title, description, units, type, value1, value2, flag, value3, 1);
	}

	public DatabaseField(IPlugin plugin, String name, String title, String description, String units, short type, int value1, int value2, boolean flag, int value3, int divisor) {
		this.plugin = plugin;
		this.name = name;
		this.title = title;
		this.description = description;
		this.units = units;
		this.type = type;
		this.value1 = value1;
		this.value2 = value2;
		this.flag = flag;
		this.value3 = value3;
		this.divisor = divisor;
	}
}
