/*
 * Fills each comment module's dimensionparam, a display text summing up its settings, before
 * saving. The group's number picks the branch: star modules get a fixed star text, score modules a
 * scale text from the score code, text modules their placeholder, label modules the joined label
 * names, level modules the chosen rating names and picture modules a text with the picture count.
 * A group number that matches none of the enum values leaves dimensionparam as it was.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.malcore.enums.ProdCommentTypeEnum;

/**
 * @description:保存-处理
 */
public final class PmmCommentModuleSaveOp  extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields read in beginOperationTransaction, including label.name for the label
        // names and picturenum for the picture text.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("group");
        fieldKeys.add("num");
        fieldKeys.add("score");
        fieldKeys.add("score");
        fieldKeys.add("placeholder");
        fieldKeys.add("label.name");
        fieldKeys.add("level");
        fieldKeys.add("picturenum");
        fieldKeys.add("dimensionparam");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // Each record needs a group here, since its number is read without a null check.
            String group = dynamicObject.getDynamicObject("group").getString("number");
            if (ProdCommentTypeEnum.STARS.getVal().equals(group)){
                dynamicObject.set("dimensionparam", ResManager.loadKDString("5星","PmmCommentModuleSaveOp_0","scm-pmm-opplugin", new Object[0]));
            }else if (ProdCommentTypeEnum.SCORE.getVal().equals(group)){
                // Score codes A to D map to 100, 50, 10 and 5 point scales; any other code sets
                // nothing.
                String score = dynamicObject.getString("score");
                if ("A".equals(score)){
                    dynamicObject.set("dimensionparam", ResManager.loadKDString("100分制","PmmCommentModuleSaveOp_1","scm-pmm-opplugin", new Object[0]));
                }else if("B".equals(score)){
                    dynamicObject.set("dimensionparam", ResManager.loadKDString("50分制","PmmCommentModuleSaveOp_2","scm-pmm-opplugin", new Object[0]));
                }else if("C".equals(score)){
                    dynamicObject.set("dimensionparam", ResManager.loadKDString("10分制","PmmCommentModuleSaveOp_3","scm-pmm-opplugin", new Object[0]));
                }else if("D".equals(score)){
                    dynamicObject.set("dimensionparam", ResManager.loadKDString("5分制","PmmCommentModuleSaveOp_4","scm-pmm-opplugin", new Object[0]));
                }
            }else if (ProdCommentTypeEnum.TEXT.getVal().equals(group)){
                // The placeholder value is copied unchanged.
                dynamicObject.set("dimensionparam", dynamicObject.get("placeholder"));
            }else if (ProdCommentTypeEnum.LABEL.getVal().equals(group)){
                DynamicObjectCollection labels = dynamicObject.getDynamicObjectCollection("label");
                StringBuilder labelName = new StringBuilder();
                // Example: labels Fast and Cheap build Fast,Cheap, and the trailing comma is
                // removed below, giving Fast,Cheap.
                for (DynamicObject label : labels) {
                    labelName.append(label.getDynamicObject("fbasedataid").getString("name")).append(",");
                }
                // Past 1000 characters the text is cut to the first 1001, trailing comma included.
                // Otherwise the trailing comma is dropped. With no labels the text stays empty.
                if (labelName.length() > 1000){
                    dynamicObject.set("dimensionparam", labelName.substring(0,1001) );
                }else{
                    dynamicObject.set("dimensionparam", labelName.delete(Math.max(labelName.length() - 1, 0), labelName.length()).toString());
                }
            }else if (ProdCommentTypeEnum.LEVEL.getVal().equals(group)){
                StringBuilder msg = new StringBuilder();
                String level = dynamicObject.getString("level");
                // If no value matches A, B or C, msg stays empty and so does dimensionparam.
                String[] split = level.split(",");
                for (String value : split) {
                    // Example: level A,C gives the texts for A and C joined by a comma; codes
                    // other than A, B and C are skipped.
                    if ("A".equals(value)) {
                        msg.append(ResManager.loadKDString("好评", "PmmCommentModuleSaveOp_6", "scm-pbd-formplugin", new Object[0])).append(",");
                    } else if ("B".equals(value)) {
                        msg.append(ResManager.loadKDString("中评", "PmmCommentModuleSaveOp_7", "scm-pbd-formplugin", new Object[0])).append(",");
                    } else if ("C".equals(value)) {
                        msg.append(ResManager.loadKDString("差评", "PmmCommentModuleSaveOp_8", "scm-pbd-formplugin", new Object[0])).append(",");
                    }
                }
                // Drops the trailing comma; Math.max keeps the start at 0 when msg is empty.
                msg.delete(Math.max(msg.length() -1, 0) ,msg.length());
                dynamicObject.set("dimensionparam",msg.toString());
            }else if (ProdCommentTypeEnum.PICTURE.getVal().equals(group)){
                // picturenum is placed into the {0} slot of the localized template.
                dynamicObject.set("dimensionparam", ResManager.loadKDString("{0}张数量","PmmCommentModuleSaveOp_5","scm-pmm-opplugin", new Object[]{dynamicObject.getString("picturenum")}));
            }
        }

    }


}
