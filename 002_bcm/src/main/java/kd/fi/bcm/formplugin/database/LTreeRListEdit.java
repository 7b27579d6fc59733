package kd.fi.bcm.formplugin.database;

/** The single-member F7 shown as a tree of the members beside a list (intercompany and large dimensions). */
public class LTreeRListEdit extends BasedataEditSingleMemberF7 {
}
