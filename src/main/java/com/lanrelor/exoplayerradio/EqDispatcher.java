package com.lanrelor.exoplayerradio;

import com.lanrelor.exoplayerradio.ParametricEqProcessor.EqConfig;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Fans a single EQ configuration out to every registered processor. While
 * bypassed, all processors receive the default configuration instead.
 */
public final class EqDispatcher {

    /**
     * Insertion-ordered and without duplicates. Adding the same processor again only re-applies
     * the config and bypass setting.
     */
    private final Set<ParametricEqProcessor> processors = new LinkedHashSet<>();
    private EqConfig config = EqConfig.Companion.getDefaultConfig();
    private boolean bypassed = false;

    private EqConfig effectiveConfig() {
        return bypassed ? EqConfig.Companion.getDefaultConfig() : config;
    }

    // A new processor gets the current effective config; bypassing is done
    // through the config, so the processor's own bypass is switched off.
    public void addProcessor(ParametricEqProcessor processor) {
        processor.setConfig(effectiveConfig());
        processor.setBypassed(false);
        this.processors.add(processor);
    }

    public void clearProcessors() {
        this.processors.clear();
    }

    public boolean isBypassed() {
        return this.bypassed;
    }

    public void setBypassed(boolean value) {
        // Nothing is re-sent when the value is unchanged.
        if (this.bypassed == value) return;
        this.bypassed = value;
        for (ParametricEqProcessor processor : this.processors) {
            processor.setConfig(effectiveConfig());
        }
    }

    /**
     * Normalized once here, so the processors and a later un-bypass both see the same normalized
     * config. While bypassed, a new config is stored but not applied.
     */
    public void setConfig(EqConfig config) {
        EqConfig normalized = ParametricEqProcessor.Companion.normalize(config);
        for (ParametricEqProcessor processor : this.processors) {
            processor.setConfig(this.bypassed ? EqConfig.Companion.getDefaultConfig() : normalized);
        }
        this.config = normalized;
    }
}
