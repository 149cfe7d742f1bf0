/*
 * Stand-in for the platform: calls the extensions of an extension point. The registered
 * implementations of the interface are found through java.util.ServiceLoader; with none, the
 * default is called.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.function.Predicate;

public class PluginProxy<T> {

	private final List<T> plugins;

	private PluginProxy(List<T> plugins) {
		this.plugins = plugins;
	}

	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Predicate<T> filter) {
		List<T> plugins = new ArrayList<>();
		for (T plugin : ServiceLoader.load(type)) {
			if (filter == null || filter.test(plugin)) {
				plugins.add(plugin);
			}
		}
		if (plugins.isEmpty()) {
			plugins.add(defaultPlugin);
		}
		return new PluginProxy<>(plugins);
	}

	/**
	 * Applies the call to each extension in turn and returns their results in that order.
	 */
	public <R> List<R> callAfter(Function<T, R> call) {
		List<R> results = new ArrayList<>();
		for (T plugin : plugins) {
			results.add(call.apply(plugin));
		}
		return results;
	}
}
