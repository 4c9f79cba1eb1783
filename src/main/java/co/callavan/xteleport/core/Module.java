package co.callavan.xteleport.core;

/** A part of the plugin that is switched on by each setup and off before the next. */
public interface Module {

    void enable();

    void disable();
}
