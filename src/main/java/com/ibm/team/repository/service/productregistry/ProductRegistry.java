package com.ibm.team.repository.service.productregistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The product's version and build, as product.properties beside this class gives them.
 */
public class ProductRegistry {

	private static final Properties PRODUCT = new Properties();

	public static final ProductRegistry INSTANCE = new ProductRegistry();

	static {
		// The file is looked up in this class's package. A failed read fails class initialization,
		// so every later use of the class throws NoClassDefFoundError.
		try (InputStream in = ProductRegistry.class.getResourceAsStream("product.properties")) { //$NON-NLS-1$
			PRODUCT.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private ProductRegistry() {
	}

	public static String getProductVersion() {
		// This returns null when the file lacks the key.
		return PRODUCT.getProperty("productVersion"); //$NON-NLS-1$
	}

	public static String getBuildId() {
		return PRODUCT.getProperty("buildId"); //$NON-NLS-1$
	}

	/**
	 * The server is the one product installed, whatever id names it.
	 */
	public Descriptor getDescriptor(String productId) {
		// The id is ignored. Each call returns a new Descriptor with the same version.
		return new Descriptor();
	}

	/**
	 * An installed product.
	 */
	public static class Descriptor {

		public String getVersionAttribute() {
			return getProductVersion();
		}
	}
}
