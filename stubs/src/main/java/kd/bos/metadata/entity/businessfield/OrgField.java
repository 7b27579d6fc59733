// Stand-in for the platform's OrgField: an organisation field's metadata.
package kd.bos.metadata.entity.businessfield;

public class OrgField extends BasedataField {
}
