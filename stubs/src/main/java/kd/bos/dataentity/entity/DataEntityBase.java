// Stand-in for the platform's DataEntityBase: the base of data entities; see HOST.md "Data".
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();
}
