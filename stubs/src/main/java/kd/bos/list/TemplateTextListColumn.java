// Stand-in for the platform's TemplateTextListColumn: a list column whose text comes from a template.
package kd.bos.list;

public class TemplateTextListColumn extends ListColumn {
}
