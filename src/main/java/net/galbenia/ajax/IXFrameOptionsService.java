package net.galbenia.ajax;

/**
 * Mediate the X-Frame-Options value for the application. If this service is
 * available, the value managed here will be used by the resource controller.
 * If the service is not available or if either of the methods in this interface
 * return <code>null</code>, the resource controller will use a system
 * property.
 */
public interface IXFrameOptionsService {

	/**
	 * The framework will call this method on every request to every module.
	 * This is where you can do your logic based on the module to be served.
	 * Return <code>null</code> or return an X-Frame-Options value that
	 * will be applied if the module requested doesn't care about X-Frame-Options.
	 * 
	 * @return the value for module in this request.
	 */
	String getModuleXFrameOption();
	
	/**
	 * The default value for the Application
	 * @return A default value to be applied if the module requested
	 * doesn't care about X-Frame-Options. 
	 */
	String getApplicationXFrameOption();
}
