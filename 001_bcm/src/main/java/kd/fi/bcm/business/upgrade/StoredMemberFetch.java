package kd.fi.bcm.business.upgrade;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads the stored members of the given ids (e.g. the members a shared member stands for).
 */
@FunctionalInterface
public interface StoredMemberFetch {

    DynamicObject[] fetch(Set<Long> ids);
}
