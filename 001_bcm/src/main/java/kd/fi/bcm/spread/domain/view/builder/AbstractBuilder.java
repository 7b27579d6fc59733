package kd.fi.bcm.spread.domain.view.builder;

/** Writes a part of a template's layout into its sheet. */
public abstract class AbstractBuilder {

    public abstract void doBuild();
}
