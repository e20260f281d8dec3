package de.pellerio.tine.instantclient;

/**
 * A callback for supplying loaded properties data to the client
 */
interface PropertiesCallback {
	/**
	 * callback when properties file is completely loaded
	 * @param properties the array of properties in their string form
	 */
	public void dataLoaded(String[] properties);
}
