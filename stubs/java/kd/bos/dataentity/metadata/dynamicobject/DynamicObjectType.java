/*
 * Stand-in for the platform: the type of an entity or of its rows, read from the schema file
 * schema/<entity>.txt on the class path. A schema line names one property, optionally followed by
 * its kind (entry: rows of the properties indented under it by one more tab; locale: localized-text
 * rows, likewise; localized: a localized text value) and by "required". Every type and row type
 * gets id first, with 0 as its value in a new object. '#' starts a comment.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

	private static final Map<String, DynamicObjectType> ENTITY_TYPES = new ConcurrentHashMap<>();

	private final String name;

	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	private DynamicObjectType(String name) {
		this.name = name;
		add("id", "");
	}

	public String getName() {
		return name;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/**
	 * The type of an entity, read from its schema file on first use.
	 */
	public static DynamicObjectType of(String entity) {
		return ENTITY_TYPES.computeIfAbsent(entity, DynamicObjectType::read);
	}

	private Property add(String propertyName, String kind) {
		Property property = new Property(propertyName, properties.size(), kind);
		properties.add(property);
		return property;
	}

	private static DynamicObjectType read(String entity) {
		InputStream in = DynamicObjectType.class.getClassLoader().getResourceAsStream("schema/" + entity + ".txt");
		if (in == null) {
			throw new IllegalArgumentException("No schema for entity " + entity + ".");
		}
		DynamicObjectType type = new DynamicObjectType(entity);
		// levels.get(n) is the type that takes the properties indented by n tabs
		List<DynamicObjectType> levels = new ArrayList<>();
		levels.add(type);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String text = line.replaceAll("#.*", "");
				if (text.trim().isEmpty()) {
					continue;
				}
				int depth = 0;
				while (text.charAt(depth) == '\t') {
					depth++;
				}
				levels.subList(depth + 1, levels.size()).clear();
				List<String> words = Arrays.asList(text.trim().split("\\s+"));
				String kind = words.contains("entry") ? "entry" : words.contains("locale") ? "locale"
						: words.contains("localized") ? "localized" : "";
				Property property = levels.get(depth).add(words.get(0), kind);
				property.required = words.contains("required");
				if (property.rowType != null) {
					levels.add(property.rowType);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return type;
	}

	/**
	 * A property of the schema: its kind gives the value that a new object holds.
	 */
	public static class Property implements IDataEntityProperty {

		private final String name;

		private final int ordinal;

		private final String kind;

		private final DynamicObjectType rowType;

		private boolean required;

		Property(String name, int ordinal, String kind) {
			this.name = name;
			this.ordinal = ordinal;
			this.kind = kind;
			this.rowType = "entry".equals(kind) || "locale".equals(kind) ? new DynamicObjectType(name) : null;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int getOrdinal() {
			return ordinal;
		}

		public boolean isRequired() {
			return required;
		}

		public Object newValue() {
			switch (kind) {
				case "entry":
					return new DynamicObjectCollection(rowType);
				case "locale":
					return new LocaleDynamicObjectCollection(rowType);
				case "localized":
					return new OrmLocaleValue();
				default:
					return "id".equals(name) ? (Object) 0L : null;
			}
		}
	}
}
