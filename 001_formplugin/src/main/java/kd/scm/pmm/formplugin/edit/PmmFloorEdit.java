/*
 * Form plugin for editing one floor of the mall home page. It fills a goods entry grid either from
 * the goods lines of a chosen scenario scheme or from the result of a product obtain scheme, and
 * the scenario scheme wins when both are set. It also draws a border around the picked show-way
 * image and sets which fields must be filled for each layout. On save it checks goods and picture
 * counts against the chosen layout. Property changes on scenarioscheme, product_obtain and
 * show_way run the same fill, style and must-input helpers that binding and loading use, so the
 * grid, scenario image and tags follow the header fields.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Container;
import kd.bos.form.control.Image;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.pmm.business.model.mainpageconfig.CategoryGoods;
import kd.scm.pmm.business.model.mainpageconfig.ComponentType;
import kd.scm.pmm.business.model.mainpageconfig.MainPageConfig;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.ProductObtainResult;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.business.service.PmmProductObtainService;

/**
 * 商城页面配置-楼层编辑
 *
 */
public class PmmFloorEdit extends AbstractFormPlugin implements IBillPlugin {

    /** 商品获取方案 */
    private static final String PRODUCT_OBTAIN = "product_obtain";

    /** 图片分录 */
    private static final String ENTRYENTITY = "entryentity";

    /** 展示方式 */
    private static final String SHOW_WAY = "show_way";

    /** 图片字段 */
    private static final String PICTURE = "picture";

    /** 图片标题 */
    private static final String PIC_TITLE = "pic_title";
    /**
     * 商品分录
     */
    private static final String GOODSENTRY = "goodsentry";

    /**
     * The goods grid is built from the scenario scheme's own goods lines whenever a scheme is set;
     * only otherwise does it come from the product obtain scheme, and that path empties the grid
     * when no obtain scheme is set either.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject scenarioscheme = (DynamicObject) this.getModel().getValue("scenarioscheme");
        if (scenarioscheme != null) {
            scenarioGoodsEntry();
        } else {
            fillGoodsEntry();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The border style and must-input rules are only reapplied when a show way is already
        // stored, so a new record with no layout keeps its default look and required flags.
        if (StringUtils.isNotBlank(this.getModel().getValue(SHOW_WAY))) {
            this.changeShowWaySelectedStyle((String) this.getModel().getValue(SHOW_WAY));
            this.setFieldMustInput((String) getModel().getValue(SHOW_WAY));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every ComponentType value is tried as a control key, and only those with a matching
        // Image control on the form get the click listener; values with no such image are skipped
        // without error.
        for (ComponentType componentType : ComponentType.values()) {
            Image image = this.getControl(componentType.getVal());
            if (image != null) {
                image.addClickListener(this);
            }
        }

        BasedataEdit scenarioscheme = this.getControl("scenarioscheme");
        scenarioscheme.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The scenario picker is limited to schemes whose validity window contains the
                // current time, that is validityperiodfrom <= now <= validityperiodto; schemes
                // that have expired or not yet started are hidden.
                QFilter dateFilter = new QFilter("validityperiodto", ">=", new Date());
                dateFilter.and(new QFilter("validityperiodfrom", "<=", new Date()));
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(dateFilter);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a group whose number is CJCG gets the GoodsListEight layout by default; any other
        // group, or no group, leaves the show way as created.
        DynamicObject group = (DynamicObject) getModel().getValue("group");
        if (group != null) {
            String groupNumber = group.getString("number");
            if ("CJCG".equals(groupNumber)) {
                getModel().setValue(SHOW_WAY, "GoodsListEight");
            }
        }

    }

    /**
     * 根据商品获取方案填充商品分录
     */
    private void fillGoodsEntry() {
        // Runs the obtain service for the selected scheme and turns each returned goods map into
        // one grid row. The rows are first collected in a TableValueSetter and then created in one
        // batch. Goods from the self platform are linked to pmm_prodmanage and take the supplier
        // name. All other sources are linked to pbd_mallgoods and take source_name as the
        // supplier.
        DynamicObject productObtainDyn = (DynamicObject) this.getModel().getValue(PRODUCT_OBTAIN);
        if (productObtainDyn != null) {
            PmmProductObtainService pmmProductObtainService = PmmBusinessServiceFactory
                .serviceOf(PmmProductObtainService.class);
            PmmProdObtain pmmProdObtain = new PmmProdObtain(productObtainDyn);
            ProductObtainResult productObtainResult = pmmProductObtainService.obtain(pmmProdObtain);
            Map<Long, Map<String, Object>> goodsObjMap = productObtainResult.getGoodsObjMap();
            TableValueSetter vs = new TableValueSetter();
            int i = 0;
            // Existing rows are removed first, so the batch below replaces the grid rather than
            // adding to it.
            this.getModel().deleteEntryData(GOODSENTRY);
            for (Map<String, Object> goodsInfoFromEs : goodsObjMap.values()) {
                String platform = (String) goodsInfoFromEs.get("source");
                if (StringUtils.equals(EcPlatformEnum.ECPLATFORM_SELF.getVal(), platform)) {
                    DynamicObject dynamicObject =
                        BusinessDataServiceHelper.loadSingleFromCache(goodsInfoFromEs.get("goodsid"), "pmm_prodmanage");
                    // A self-platform product with a blank name is skipped before i is increased,
                    // so row indexes stay contiguous; if the second of three goods is skipped, the
                    // rows come out as indexes 0 and 1.
                    if (StringUtils.isBlank(dynamicObject.getString("name"))) {
                        continue;
                    }
                    vs.set("goodssupplier", goodsInfoFromEs.get("suppliername"), i);
                    vs.set("source", "pmm_prodmanage", i);
                    vs.set("goods", dynamicObject, i);
                    vs.set("goods_id", goodsInfoFromEs.get("goodsid"), i);
                } else {
                    vs.set("goodssupplier", goodsInfoFromEs.get("source_name"), i);
                    vs.set("source", "pbd_mallgoods", i);
                    vs.set("goods", BusinessDataServiceHelper
                        .loadSingleFromCache(goodsInfoFromEs.get("goodsid"), "pbd_mallgoods"), i);
                    vs.set("goods_id", goodsInfoFromEs.get("goodsid"), i);
                }
                vs.set("unit", goodsInfoFromEs.get("unitname"), i);
                vs.set("thumbnail", goodsInfoFromEs.get("thumbnail"), i);
                vs.set("shopprice", goodsInfoFromEs.get("price"), i);
                vs.set("categoryname", goodsInfoFromEs.get("classname"), i);
                i++;
            }
            // The batch of rows is created between beginInit and endInit, and the grid is then
            // refreshed explicitly so the new rows show on the page.
            this.getModel().beginInit();
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(GOODSENTRY, vs);
            this.getModel().endInit();
            this.getView().updateView(GOODSENTRY);
        } else {
            // With no obtain scheme the grid is simply cleared and redrawn.
            getModel().deleteEntryData(GOODSENTRY);
            getView().updateView(GOODSENTRY);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The clicked image key is compared with each ComponentType value without regard to case.
        // On a match, the enum's own value is stored as show_way, so the field keeps the enum's
        // spelling and not the control key's.
        if (evt.getSource() instanceof Image) {
            for (ComponentType componentType : ComponentType.values()) {
                String showWayImageKey = ((Image) evt.getSource()).getKey();
                if (componentType.getVal().equalsIgnoreCase(showWayImageKey)) {
                    this.getModel().setValue(SHOW_WAY, componentType.getVal());
                    this.changeShowWaySelectedStyle(showWayImageKey);
                }
            }
        }
    }

    /**
     * 图片选中样式控制
     */
    private void changeShowWaySelectedStyle(String showWayImageKey) {
        // The key is lowercased before it is used as a control key, and the other images below are
        // addressed by their lowercased values too, so the selected and unselected updates name
        // controls the same way.
        showWayImageKey = StringUtils.lowerCase(showWayImageKey);
        Map<String, Object> selectedParam = new HashMap<>();
        Map<String, Object> selectedBorderMap = new HashMap<>();
        // The selected image gets a 2px border in the theme colour on the bottom, left, right and
        // top sides.
        selectedBorderMap.put("b", "2px_solid_themeColor");
        selectedBorderMap.put("l", "2px_solid_themeColor");
        selectedBorderMap.put("r", "2px_solid_themeColor");
        selectedBorderMap.put("t", "2px_solid_themeColor");
        Map<String, Object> style = new HashMap<>();
        style.put("b", selectedBorderMap);
        selectedParam.put("s", style);
        this.getView().updateControlMetadata(showWayImageKey, selectedParam);

        // Every other layout image gets empty border values, which clears any border left from an
        // earlier pick, so only one image appears selected at a time.
        for (ComponentType componentType : ComponentType.values()) {
            if (!componentType.getVal().equalsIgnoreCase(showWayImageKey)) {
                Map<String, Object> unSelectedParam = new HashMap<>();
                Map<String, Object> borderMap = new HashMap<>();
                borderMap.put("b", "");
                borderMap.put("l", "");
                borderMap.put("r", "");
                borderMap.put("t", "");
                Map<String, Object> unSelectedStyle = new HashMap<>();
                unSelectedStyle.put("b", borderMap);
                unSelectedParam.put("s", unSelectedStyle);
                this.getView().updateControlMetadata(componentType.getVal().toLowerCase(), unSelectedParam);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the save operation is checked. Count shortfalls only show a tip and let the save go
        // on. The save is cancelled only when pictures are missing for layouts that need them, or
        // when a layout that needs an obtain scheme has none.
        if ("save".equals(formOperate.getOperateKey())) {
            DynamicObject productObtain = (DynamicObject) this.getModel().getValue(PRODUCT_OBTAIN);
            Object showWay = this.getModel().getValue(SHOW_WAY);
            if (productObtain != null) {
                PmmProductObtainService pmmProductObtainService = PmmBusinessServiceFactory
                    .serviceOf(PmmProductObtainService.class);
                PmmProdObtain pmmProdObtain = new PmmProdObtain(productObtain);
                // The obtain service is run again at save time, so the checks use the scheme's
                // current result rather than the rows shown in the goods grid.
                ProductObtainResult productObtainResult = pmmProductObtainService.obtain(pmmProdObtain);
                // The obtained goods are grouped by category, so the layout checks below can count
                // categories and the goods in each one.
                List<CategoryGoods> categoryGoodsList = MainPageConfig.getCategoryGoods(productObtainResult, true);
                // For the three-list layout, each category should hold at least 5 goods and a
                // multiple of 5. The loop stops at the first category that fails, so at most one
                // tip is shown. With categories of 5 and 7 goods, the first passes and the second
                // gives 7 % 5 = 2, which shows the multiple-of-5 tip.
                if (ComponentType.GOODS_LIST_THREE.getVal().equals(showWay)) {
                    for (CategoryGoods categoryGoods : categoryGoodsList) {
                        if (categoryGoods.getGoodsList().size() < 5) {
                            this.getView()
                                .showTipNotification(ResManager.loadKDString("为达到较好的视觉效果，建议同一商品分类的商品数量大于等于5。",
                                    "PmmFloorEdit_0", "scm-pmm-formplugin"));
                            break;
                        }
                        if (categoryGoods.getGoodsList().size() % 5 != 0) {
                            this.getView().showTipNotification(
                                ResManager.loadKDString("为达到较好的视觉效果，建议商品数量为5的倍数。", "PmmFloorEdit_1", "scm-pmm-formplugin"));
                            break;
                        }
                    }
                }

                if (ComponentType.GOODS_LIST_TWO.getVal().equals(showWay)) {
                    // Fewer than 3 categories shows a tip and returns from the whole method. The
                    // save is not cancelled, but the later four-list and picture-title steps are
                    // skipped.
                    if (categoryGoodsList.size() < 3) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("为达到较好的视觉效果，商品分录涉及的分类数量应大于等于3。", "PmmFloorEdit_2", "scm-pmm-formplugin"));
                        return;
                    }
                    // With three or more categories, only the first category holding fewer than 5
                    // goods gives a tip, and then the loop stops.
                    for (CategoryGoods categoryGoods : categoryGoodsList) {
                        if (categoryGoods.getGoodsList().size() < 5) {
                            this.getView()
                                .showTipNotification(ResManager.loadKDString("为达到较好的视觉效果，建议同一商品分类的商品数量大于等于5。",
                                    "PmmFloorEdit_0", "scm-pmm-formplugin"));
                            break;
                        }
                    }
                }

                if (ComponentType.GOODS_LIST_ONE.getVal().equals(showWay)) {
                    // The one-list layout needs at least one picture row with a non-blank picture,
                    // and the save is cancelled without one. After that, a total obtained size
                    // below 10 only gives a tip.
                    int count = this.getPictureCount();
                    if (count == 0) {
                        this.getView()
                            .showTipNotification(
                                ResManager.loadKDString("请上传图片。", "PmmFloorEdit_9", "scm-pmm-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    if (productObtainResult.getSize() < 10) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("为达到较好的视觉效果，建议商品数量大于等于10。", "PmmFloorEdit_3", "scm-pmm-formplugin"));
                    }
                }
                // GoodsListFive
                if (ComponentType.GOODS_LIST_FIVE.getVal().equals(showWay)) {
                    // The five-list layout follows the same rule as the one-list layout, but the
                    // suggested minimum total is 12 goods.
                    int count = this.getPictureCount();
                    if (count == 0) {
                        this.getView()
                            .showTipNotification(
                                ResManager.loadKDString("请上传图片。", "PmmFloorEdit_9", "scm-pmm-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    if (productObtainResult.getSize() < 12) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("为达到较好的视觉效果，建议商品数量大于等于12。", "PmmFloorEdit_4", "scm-pmm-formplugin"));
                    }
                }

            } else {
                // Without a product obtain scheme, only GOODS_LIST_FOUR and the Six/Seven/Eight
                // layouts may be saved. This matches the must-input rules in setFieldMustInput. No
                // layout chosen is refused the same way.
                if (!ComponentType.GOODS_LIST_FOUR.getVal().equals(showWay)
                    && !"GoodsListSix".equalsIgnoreCase(String.valueOf(showWay))
                    && !"GoodsListSeven".equalsIgnoreCase(String.valueOf(showWay))
                    && !"GoodsListEight".equalsIgnoreCase(String.valueOf(showWay))) {
                    // Blocking here cancels the save but does not return, so the four-list and
                    // picture-title steps below still run.
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("请按要求填写“商品获取方案”。", "PmmFloorEdit_10", "scm-pmm-formplugin"));
                    args.setCancel(true);
                }
            }

            // This check runs whether or not an obtain scheme is set. Zero pictures is an error
            // that cancels the save. Otherwise a count that is not a multiple of 4 only gives a
            // tip; for example, 6 pictures gives 6 % 4 = 2 and shows the tip.
            if (ComponentType.GOODS_LIST_FOUR.getVal().equals(showWay)) {
                int count = this.getPictureCount();
                if (count == 0) {
                    this.getView()
                        .showErrorNotification(
                            ResManager.loadKDString("至少录入一行分录。", "PmmFloorEdit_5", "scm-pmm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (count % 4 != 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("为达到较好的视觉效果，建议图片数量为4的倍数。",
                            "PmmFloorEdit_6", "scm-pmm-formplugin"));
                }
            }

            // Only the title of the first picture row is filled in. For the one-list and five-list
            // layouts, propertyChanged trims the picture grid down to that single row.
            if (Arrays.asList(ComponentType.GOODS_LIST_ONE.getVal(), ComponentType.GOODS_LIST_FIVE.getVal())
                    .contains(String.valueOf(this.getModel().getValue(SHOW_WAY)))
                    && StringUtils.isBlank(this.getModel().getValue(PIC_TITLE, 0))) {
                // 图片标题为空时，保存时取名称
                this.getModel().setValue(PIC_TITLE, this.getModel().getValue("name"), 0);
            }
        }
    }

    /**
     * 获取录入的图片数量
     */
    private int getPictureCount() {
        // Counts only rows whose picture value is non-blank, so empty rows that were added do not
        // count. An empty grid gives 0.
        DynamicObjectCollection entryCol = this.getModel().getEntryEntity(ENTRYENTITY);
        int count = 0;
        for (DynamicObject entry : entryCol) {
            String picUrl = entry.getString(PICTURE);
            if (StringUtils.isNotBlank(picUrl)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 获取图片路径
     */
    private String getUrl(String url) {
        // A relative image path is turned into a full URL. Any value that contains "http", which
        // also covers "https", is returned unchanged, and so are empty or null values.
        if (!StringUtils.isEmpty(url) && !url.contains("http") && !url.contains("https")) {
            return UrlService.getImageFullUrl(url);
        } else {
            return url;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Choosing or clearing an obtain scheme rebuilds the goods grid straight from that scheme.
        if (PRODUCT_OBTAIN.equals(e.getProperty().getName())) {
            // 填充商品信息
            fillGoodsEntry();
        }
        // 展示方式切换时 控制字段必录性及图片分录
        if (SHOW_WAY.equals(e.getProperty().getName())) {
            // Only the first entry of the change set is read as the new layout value.
            Object newValue = e.getChangeSet()[0].getNewValue();
            setFieldMustInput(String.valueOf(newValue));
            this.getView().updateView(ENTRYENTITY);
            this.getView().updateView(PRODUCT_OBTAIN);
            // The one-list and five-list layouts keep exactly one picture row. If the grid is
            // empty, one row is created. Otherwise rows 1 to n-1 are deleted; with 4 rows the
            // delete array is {1, 2, 3} and row 0 stays.
            if (ComponentType.GOODS_LIST_ONE.getVal().equals(newValue)
                    || ComponentType.GOODS_LIST_FIVE.getVal().equals(newValue)) {
                int entryRowCount = getModel().getEntryRowCount(ENTRYENTITY);
                if (entryRowCount == 0) {
                    getModel().createNewEntryRow(ENTRYENTITY);
                } else {
                    // 删除多行只保留一行
                    int[] rows = new int[entryRowCount - 1];
                    for (int i = 1; i < entryRowCount; i++) {
                        rows[i - 1] = i;
                    }
                    getModel().deleteEntryRows(ENTRYENTITY, rows);
                }
                //修改label文本为主题图
                String text = ResManager.loadKDString("左侧主题图", "PmmFloorEdit_7", "scm-pmm-formplugin");
                // The picture section label is changed to name the left theme image for these two
                // layouts, and goes back to the general picture label for all other layouts.
                changeAdvconapText(text);
            } else {
                //修改label文本为图片信息
                String text = ResManager.loadKDString("图片信息", "PmmFloorEdit_8", "scm-pmm-formplugin");
                changeAdvconapText(text);
            }
        }

        // 切换场景方案，则切换商品分录
        if ("scenarioscheme".equals(e.getProperty().getName())) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Clearing the scenario scheme undoes everything that choosing one set up: the goods
            // grid, the obtain scheme, the scenario background image and the image tags.
            if (null == newValue) {
                getModel().deleteEntryData(GOODSENTRY);
                // 删除数据后刷新
                getView().updateView(GOODSENTRY);
                // 商品获取方案数据重置
                getModel().setValue(PRODUCT_OBTAIN, null);

                // 场景图置空
                Container flexPanel = this.getView().getControl("scenario_image");
                if (flexPanel != null) {
                    flexPanel.setBackgroundImg(null);
                }
                // 标签删除
                this.deleteAllTag();
            } else {
                DynamicObject scenarioscheme = (DynamicObject) newValue;

                // 按场景方案编码带出商品获取方案
                QFilter filter = new QFilter("number", "in", scenarioscheme.getString("number"));
                Map<Object, DynamicObject> obtainMap =
                    BusinessDataServiceHelper.loadFromCache("pmm_product_obtain", filter.toArray());
                if (obtainMap.size() > 0) {
                    // The obtain scheme is set between beginInit and endInit, and the goods grid
                    // is then rebuilt from the scenario scheme below.
                    this.getModel().beginInit();
                    this.getModel().setValue(PRODUCT_OBTAIN, obtainMap.values().toArray()[0]);
                    this.getModel().endInit();
                }

                if (scenarioscheme != null) {
                    // 有效期范围取场景方案的有效期
                    DateRangeEdit dateRangeEdit = getControl("valid_date_range");
                    dateRangeEdit.setMinDate(scenarioscheme.getDate("validityperiodfrom"));
                    dateRangeEdit.setMaxDate(scenarioscheme.getDate("validityperiodto"));
                }
                // After the obtain scheme and dates are set, the grid is rebuilt from the scenario
                // lines, the background and tags are redrawn, and the whole view is refreshed.
                scenarioGoodsEntry();
                setTag();
                this.getView().updateView();
            }
        }
    }

    private void deleteAllTag() {
        // Sends the clear-all flag to the image tag custom control, which removes every tag drawn
        // over the scenario image.
        CustomControl customcontrol = this.getView().getControl("imageaddtag");
        Map data = new HashMap();
        data.put("isclearall", "true");
        customcontrol.setData(data);
    }

    /**
     * 插件改标签
     */
    private void setTag() {
        // Returns early when no scenario scheme is set, which leaves the current background and
        // tags as they are.
        DynamicObject scenarioscheme = (DynamicObject) this.getModel().getValue("scenarioscheme");
        if (scenarioscheme == null) {
            return;
        }
        // 背景图
        Container flexPanel = this.getView().getControl("scenario_image");
        // When the scheme has no scenario image, url stays null and the panel background is
        // cleared. A stored path is first made into a full URL by getUrl.
        String url = null;
        if (scenarioscheme.get("scenarioimg") != null) {
            url = getUrl(scenarioscheme.get("scenarioimg").toString());
        }
        if (flexPanel != null) {
            flexPanel.setBackgroundImg(url);
        }
        // 标签赋值
        if (scenarioscheme != null) {
            DynamicObjectCollection tagEntries = scenarioscheme.getDynamicObjectCollection("tag_entryentity");
            List tagList = new ArrayList();// 标签集合
            // Each tag line becomes a map with the tag's name, the line's primary key as the tag
            // id, and left and top parsed as integers. A left or top value that is blank or not a
            // whole number makes Integer.parseInt throw.
            for (DynamicObject entry : tagEntries) {
                Map data = new HashMap();
                data.put("tagname", entry.getDynamicObject("tag").get("name").toString());
                data.put("tagid", entry.getPkValue().toString());
                data.put("left", Integer.parseInt(entry.getString("left")));
                data.put("top", Integer.parseInt(entry.getString("top")));
                tagList.add(data);
            }
            // 标签赋值
            CustomControl customcontrol = this.getView().getControl("imageaddtag");
            Map data = new HashMap();
            data.put("tagdata", tagList);
            // The whole tag list is sent in one setData call, together with the flag that makes
            // the tags visible.
            data.put("isshowtag", "true");
            customcontrol.setData(data);
        }
    }

    /**
     * 场景方案商品分录
     */
    private void scenarioGoodsEntry() {
        // Works in two passes over the scheme's goods lines. The first pass splits goods ids by
        // source and loads details with at most two bulk queries. The second pass writes one grid
        // row per line. Unlike fillGoodsEntry, no line is skipped, and price, unit, image and
        // category are only filled when the goods were found.
        DynamicObject scenarioscheme = (DynamicObject) this.getModel().getValue("scenarioscheme");
        if (scenarioscheme != null) {
            DynamicObjectCollection goodsEntries = scenarioscheme.getDynamicObjectCollection("entryentity");
            TableValueSetter vs = new TableValueSetter();
            int i = 0;
            this.getModel().deleteEntryData(GOODSENTRY);
            List<Long> selfGoodsIds = new ArrayList<>(goodsEntries.size());
            List<Long> ecGoodsIds = new ArrayList<>(goodsEntries.size());
            for (DynamicObject entry : goodsEntries) {
                Long goodsId = entry.getLong("goods.id");
                String source = entry.getString("source");
                // Lines with a blank source are not queried, but they still get a grid row in the
                // second pass.
                if (StringUtils.isNotBlank(source)) {
                    if ("pmm_prodmanage".equals(source)) {
                        selfGoodsIds.add(goodsId);
                    } else {
                        ecGoodsIds.add(goodsId);
                    }
                }
            }

            //一次把商品信息全部查询出来
            Map<Long, DynamicObject> goodsMap = new HashMap<>();
            if (!selfGoodsIds.isEmpty()) {
                DynamicObjectCollection selfGoodsEntryCol =
                    QueryServiceHelper.query("pmm_prodmanage",
                        "id,name,unit.name,supplier.name,thumbnail,shopprice,category.name categoryname",
                        new QFilter[] {new QFilter("id", "in", selfGoodsIds)});
                for (DynamicObject selfGoodsEntry : selfGoodsEntryCol) {
                    goodsMap.put(selfGoodsEntry.getLong("id"), selfGoodsEntry);
                }

            }
            if (!ecGoodsIds.isEmpty()) {
                // The mall goods price query renames its fields to id, unit.name, thumbnail,
                // shopprice and categoryname, so rows from both sources can be read from goodsMap
                // with the same keys.
                DynamicObjectCollection ecGoodsPriceEntryCol = QueryServiceHelper.query("pbd_mallgoods_price",
                    "mallgoods.id id, mallgoods.name name,mallgoods.unitid.name unit.name,mallgoods.mainpic thumbnail,mallgoods.source,price shopprice, mallgoods.group.name categoryname",
                    new QFilter[] {new QFilter("mallgoods", "in", ecGoodsIds)});
                for (DynamicObject malGoodsEntry : ecGoodsPriceEntryCol) {
                    goodsMap.put(malGoodsEntry.getLong("id"), malGoodsEntry);
                }
            }
            //供应商名称缓存，以减少多次重复查询
            Map<String, String> sourceToSupplierNameMap = new HashMap<String, String>(16);
            for (DynamicObject entry : goodsEntries) {
                vs.set("tagscenariotag", entry.get("scenariotag"), i);
                if(entry.getDynamicObject("scenariotag") != null) {
                    vs.set("tagscenariotag_id", entry.getDynamicObject("scenariotag").getPkValue(), i);
                }
                vs.set("source", entry.get("source"), i);
                vs.set("goods", entry.get("goods"), i);
                if(entry.getDynamicObject("goods") != null) {
                    vs.set("goods_id", entry.getDynamicObject("goods").getPkValue(), i);

                    DynamicObject goods = goodsMap.get(entry.getDynamicObject("goods").getPkValue());
                    if (goods != null){
                        vs.set("thumbnail", goods.get("thumbnail"), i);
                        vs.set("categoryname", goods.get("categoryname"), i);
                        vs.set("unit", goods.get("unit.name"), i);
                        vs.set("shopprice", goods.get("shopprice"), i);
                        // Own products take the supplier name from the product query. Mall goods
                        // take their name from the mall source code instead.
                        if ("pmm_prodmanage".equals(entry.get("source"))){
                            vs.set("goodssupplier", goods.get("supplier.name"), i);
                        }else {
                            // Mall names are cached per source code, so each source is resolved
                            // once per fill. A blank source leaves the supplier empty, and a blank
                            // name that was cached is looked up again on the next line.
                            String supplierName = sourceToSupplierNameMap.get(goods.getString("mallgoods.source"));
                            if (StringUtils.isBlank(supplierName)) {
                                String source = goods.getString("mallgoods.source");
                                if (StringUtils.isNotBlank(source)) {
                                    supplierName = EcApiUtil.getMalName(source);
                                    sourceToSupplierNameMap.put(source, supplierName);
                                }
                            }
                            vs.set("goodssupplier", supplierName, i);
                        }
                    }
                }
                i++;
            }
            // As in fillGoodsEntry, the rows are created in one batch between beginInit and
            // endInit, and the grid is then redrawn.
            this.getModel().beginInit();
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(GOODSENTRY, vs);
            this.getModel().endInit();
            this.getView().updateView(GOODSENTRY);
        } else {
            getModel().deleteEntryData("scenariogoodsentry");
            getView().updateView("scenariogoodsentry");
        }
    }


    /**
     * 加载数据后设置场景图与标签
     */
    public void afterLoadData(EventObject e) {
        // 修改控件数据
        setTag();
    }

    private void changeAdvconapText(String text) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> nameMap = new HashMap<>();
        // The label text is keyed by the current request's language name, so only the label in the
        // user's current language is replaced.
        nameMap.put(RequestContext.get().getLang().name(), text);
        map.put("text", nameMap);
        this.getView().updateControlMetadata("advconap", map);
    }

    /**
     * 根据展示方式设置商品获取方案与图片字段的必录性
     */
    private void setFieldMustInput(String showType) {
        // The Six, Seven and Eight layouts make the obtain scheme optional and leave the picture
        // field's required flag as it was. Every other layout requires an obtain scheme except the
        // four-list layout. They also require a picture except for the two-list and three-list
        // layouts. For example, the four-list layout gets an optional obtain scheme and a required
        // picture.
        BasedataEdit basedataEdit = this.getControl(PRODUCT_OBTAIN);
        if ("GoodsListSix".equalsIgnoreCase(showType) || "GoodsListSeven".equalsIgnoreCase(showType)
                || "GoodsListEight".equalsIgnoreCase(showType)) {
            basedataEdit.setMustInput(false);
        } else {
            basedataEdit.setMustInput(!ComponentType.GOODS_LIST_FOUR.getVal().equals(showType));
            PictureEdit pictureEdit = this.getControl(PICTURE);
            pictureEdit.setMustInput(!Arrays.asList(ComponentType.GOODS_LIST_TWO.getVal(),
                    ComponentType.GOODS_LIST_THREE.getVal()).contains(showType));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        // The data-change check is turned off, so closing the form does not ask about unsaved
        // changes.
        e.setCheckDataChange(false);
    }
}
