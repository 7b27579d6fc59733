package kd.fi.bcm.business.convert.convertor.calculate;

/** Resolves the variables of an expression evaluated by a calculate engine. */
@FunctionalInterface
public interface ICalculateContext {
    Object get(String name);
}
