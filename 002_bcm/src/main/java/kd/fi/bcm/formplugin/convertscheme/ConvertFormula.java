package kd.fi.bcm.formplugin.convertscheme;

/** A conversion formula row of a scheme and the template it belongs to (kept in the page cache as JSON). */
public class ConvertFormula {
    private Long id;
    private Long templateId;

    public ConvertFormula() {
    }

    public ConvertFormula(Long id, Long templateId) {
        this.id = id;
        this.templateId = templateId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }
}
