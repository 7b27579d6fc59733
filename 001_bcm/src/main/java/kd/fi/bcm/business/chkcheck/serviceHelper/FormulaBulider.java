/*
 * Builds a two-sided comparison formula piece by piece, keeping two buffers for each side: a plain
 * one, and one that also holds template-specific text. Building starts on the left. switchSide
 * moves to the right once and throws a KDBizException if called again, so only one comparison is
 * allowed. lastChar records the previous character appended through append or appendString, which
 * lets append reject the same operator typed twice in a row.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 公式构造器
 */
public class FormulaBulider {
    private StringBuffer leftsb = new StringBuffer();
    private StringBuffer leftwithtmpsb = new StringBuffer();
    private StringBuffer compsb = new StringBuffer();
    private StringBuffer rigntsb = new StringBuffer();
    private StringBuffer rihhtwithtmpsb = new StringBuffer();
    private boolean isLeft= true;
    private char lastChar =' ';

    public void switchSide() {
        if(isLeft){
            isLeft = false;
        }else{
            throw new KDBizException(ResManager.loadKDString("请检查公式正确性，带有两个比较符。", "FormulaBulider_0",
                "fi-bcm-business",new Object[]{}));
        }
    }


    /**
     * Only digits, '(', ')', '.' and + - * / are accepted; any other character throws.
     */
    public void append(char ch) {
        String op = "+-*/";
        if(ch>='0'&&ch<='9'||ch=='('||ch==')'||ch=='.'||op.contains(String.valueOf(ch))){
            // For example, in "1++2" the second '+' finds lastChar '+' and throws, while "1+-2"
            // passes because the operators differ.
            if(op.contains(String.valueOf(ch))&&this.lastChar==ch){
                throw new KDBizException(ResManager.loadKDString("请检查公式正确性。", "FormulaBulider_1",
                    "fi-bcm-business",new Object[]{}));
            }
            if(isLeft){
                leftsb.append(ch);
                leftwithtmpsb.append(ch);
            }else{
                rigntsb.append(ch);
                rihhtwithtmpsb.append(ch);
            }
            this.lastChar = ch;
            return;
        }
        throw new KDBizException(ResManager.loadKDString("请检查公式正确性。", "FormulaBulider_1",
            "fi-bcm-business",new Object[]{}));
    }

    public void appendString(String text){
        if(isLeft){
            leftsb.append(text);
            leftwithtmpsb.append(text);
        }else{
            rigntsb.append(text);
            rihhtwithtmpsb.append(text);
        }
        // The text's last character becomes lastChar, so an append('+') right after text ending in
        // '+' throws; empty text throws StringIndexOutOfBoundsException here.
        this.lastChar = text.charAt(text.length()-1);
    }

    /**
     * appendNoTmp writes only the plain buffer, while appendWithTmp writes only the with-template
     * buffer. Both reset lastChar to a space, so any operator may follow.
     */
    public void appendNoTmp(String text){
        if(isLeft){
            leftsb.append(text);
        }else{
            rigntsb.append(text);
        }
        this.lastChar = ' ';
    }

    /** 针对指定单元格取数公式*/
    public void appendWithTmp(String text){
        if(isLeft){
            leftwithtmpsb.append(text);
        }else{
            rihhtwithtmpsb.append(text);
        }
        this.lastChar = ' ';
    }

    public StringBuffer getLeftsb() {
        return leftsb;
    }

    public StringBuffer getRigntsb() {
        return rigntsb;
    }

    public StringBuffer getCompsb() {
        return compsb;
    }
}
