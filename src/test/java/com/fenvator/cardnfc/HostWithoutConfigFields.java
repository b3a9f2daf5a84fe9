package com.fenvator.cardnfc;

import android.content.Context;
import android.content.ContextWrapper;

/** A host app whose R$xml class is there but holds no field for the configuration files. */
public class HostWithoutConfigFields extends ContextWrapper {
	/**
	 * Returned for any ".R$xml" lookup. It has no card_configuration field, so getResourceId gives
	 * -1 and loadConfig falls back to the by-name lookup.
	 */
	static final class xml {
	}

	public HostWithoutConfigFields(Context base) {
		super(base);
	}

	@Override
	public ClassLoader getClassLoader() {
		return new ClassLoader(super.getClassLoader()) {
			@Override
			public Class<?> loadClass(String name) throws ClassNotFoundException {
				// Any other name goes to the real loader, so the rest of the app still resolves.
				return name.endsWith(".R$xml") ? xml.class : super.loadClass(name);
			}
		};
	}
}
