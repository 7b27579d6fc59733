// Stand-in for the platform's MulBasedataField: a multi-select base data field's metadata.
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends BasedataField {
}
