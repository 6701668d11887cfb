// Stand-in for the host server's class: the base of a plug-in, with the members that the
// capacity plug-in and the stand-in host (Boot) use.
package myspeedserver.server;

import java.util.Vector;

public abstract class IPlugin {

	private volatile boolean m_bEnabled;

	/** The host's on/off switch for the plug-in. */
	public boolean isEnabled() { return m_bEnabled; }
	public void setEnabled(boolean b) { m_bEnabled = b; }

	protected abstract boolean startup();
	protected abstract boolean shutdown();

	public abstract void setServerConfig(KeyValueLine config);
	public abstract boolean startServer();
	public abstract boolean stopServer();
	public abstract HttpResponse getHttpResponse(MySpeedClient msc, String urlPath, KeyValueLine attributes, Vector headerFields, Vector cookies, boolean includeContent);
}
