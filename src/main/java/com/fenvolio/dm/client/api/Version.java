package com.fenvolio.dm.client.api;

import com.fenvolio.dm.util.logging.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * <PRE>
 * Provides information about the version of the DigitalMarkets Client.
 * </PRE>
 */
public interface Version {

	/**
	 * The current version number
	 */
	public static final String CURRENT_VERSION = "3.0";

	/**
	 * The build version from the manifest file (if running from an up to date
	 * jar)
	 */
	public static final String BUILD_TAG = Version.class.getPackage().getSpecificationVersion();

	/**
	 * <p>This inner class allows the version-integrity verification process
	 * to test asset-specific versions against their respective commons-client
	 * versions.</p>
	 *
	 * <p>When a new Version interface is created for a new asset, it must be
	 * registered in this class.</p>
	 */
	public static class AssetSpecificClient {

	    private static final Logger LOG = Logger.getLogger(AssetSpecificClient.class);

		/**
		 * Keys are the application names accepted by getAssetBuildVersion. Each new asset Version
		 * interface must be added here.
		 */
		private static final Map ASSET_SERVICE_TO_FQCN = new HashMap() {
			{
				put("fx-stp", "com.fenvolio.dm.fx.client.api.Version");
				put("fx-orders", "com.fenvolio.dm.fx.orders.client.api.Version");
				put("fx-confirmations", "com.fenvolio.dm.fx.confirmations.client.api.Version");
				put("fx-options", "com.fenvolio.dm.fx.options.client.api.Version");
				put("fx-positions", "com.fenvolio.dm.fx.positions.client.api.Version");
			}
		};

		/**
		 * <p>Retrieve the asset-specific client version from the asset-specific
		 * client Version interface.</p>
		 *
		 * @param application the application/asset for which to retrieve the version
		 * @return the version or null in the event that the Version interface is not
		 * 	included in the classpath or an arbitrary exception is encountered
		 */
		public static String getAssetBuildVersion(String application) {

			// An unknown application yields a null name, which makes Class.forName throw, so the
			// method returns null.
			String fqcn = (String) ASSET_SERVICE_TO_FQCN.get(application);

			// Throwable is caught so that linkage errors from a partly present asset jar also end
			// in null rather than propagating.
			try {
				Class versionClass = Class.forName(fqcn);
				Field version = versionClass.getField("BUILD_TAG");
				// BUILD_TAG is read as a static field, so the object argument is ignored. A
				// non-String value fails the cast and returns null.
				return (String) version.get(versionClass);
			}
			catch (Throwable t) {

				String msg =
					new StringBuffer().
						append("Failed to retrieve build-tag from asset-specific Version interface ").
						append("[application=").
						append(application).
						append(", fqcn=").
						append(fqcn).
						append("]").
						toString();

				// The stack trace is logged only at debug level. Info gets the message alone.
				if (LOG.isDebugEnabled()) {
					LOG.debug(msg, t);
				}
				else if (LOG.isInfoEnabled()) {
					LOG.info(msg);
				}
			}

			return null;
		}
	}
}
