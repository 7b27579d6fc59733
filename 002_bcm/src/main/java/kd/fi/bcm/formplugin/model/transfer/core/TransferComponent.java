/*
 * Runtime class annotation that binds an export or import component to its main entity number,
 * with flags limiting when the component applies.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 导出/导入组件所绑定的主实体
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TransferComponent {
    /**
     * Number of the main entity that the annotated component handles.
     */
    String entityNumber();

    /** 可选组件：指定导出内容时仅在选中其实体时生效 */
    boolean isOptional() default false;

    /** 仅在转移多维数据时生效 */
    boolean isOnlyForData() default false;
}
