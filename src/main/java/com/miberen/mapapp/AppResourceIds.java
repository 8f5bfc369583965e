/*
 * Gathers resource ids as public static int fields of an abstract class with no methods, so
 * callers read them as AppResourceIds.name. The first two blocks hold hex literals, and the last
 * block copies thirty ids from R.layout and two from R.id. No field is final, so the compiler
 * cannot inline any of them. Each read loads the field's current value after class initialization,
 * and any code in the program can assign a new one.
 */
package com.miberen.mapapp;

/**
 * Abstract only to block direct instantiation; nothing here needs an instance, since every member
 * is static.
 */
public abstract class AppResourceIds {
    /**
     * Fifty-two literals, one per lower and upper letter, rise in declaration order from
     * 0x7f0c001c to 0x7f0c009f with gaps between some neighbours, such as 0x7f0c001c followed by
     * 0x7f0c0024, so an id cannot be computed from a letter by adding an offset.
     */
    public static int resLowerA = 0x7f0c001c;
    public static int resLowerB = 0x7f0c0024;
    public static int resLowerC = 0x7f0c0025;
    public static int resLowerD = 0x7f0c0027;
    public static int resLowerE = 0x7f0c0029;
    public static int resLowerF = 0x7f0c002b;
    public static int resLowerG = 0x7f0c002d;
    public static int resLowerH = 0x7f0c0030;
    public static int resLowerI = 0x7f0c0031;
    public static int resLowerJ = 0x7f0c0032;
    public static int resLowerK = 0x7f0c0033;
    public static int resLowerL = 0x7f0c0034;
    public static int resLowerM = 0x7f0c0035;
    public static int resLowerN = 0x7f0c0036;
    public static int resLowerO = 0x7f0c0037;
    public static int resLowerP = 0x7f0c0038;
    public static int resLowerQ = 0x7f0c0039;
    public static int resLowerR = 0x7f0c003c;
    public static int resLowerS = 0x7f0c0040;
    public static int resLowerT = 0x7f0c0042;
    public static int resLowerU = 0x7f0c0043;
    public static int resLowerV = 0x7f0c0044;
    public static int resLowerW = 0x7f0c0045;
    public static int resLowerX = 0x7f0c0046;
    public static int resLowerY = 0x7f0c0047;
    public static int resLowerZ = 0x7f0c0048;
    /**
     * The upper-case run continues the ascending sequence after resLowerZ (0x7f0c0048, then
     * 0x7f0c004a) and ends at resUpperZ, 0x7f0c009f, just below 0x7f0c00a0, where the next block
     * starts.
     */
    public static int resUpperA = 0x7f0c004a;
    public static int resUpperB = 0x7f0c004b;
    public static int resUpperC = 0x7f0c004c;
    public static int resUpperD = 0x7f0c004d;
    public static int resUpperE = 0x7f0c004e;
    public static int resUpperF = 0x7f0c0050;
    public static int resUpperG = 0x7f0c0052;
    public static int resUpperH = 0x7f0c0059;
    public static int resUpperI = 0x7f0c005f;
    public static int resUpperJ = 0x7f0c0063;
    public static int resUpperK = 0x7f0c0064;
    public static int resUpperL = 0x7f0c0068;
    public static int resUpperM = 0x7f0c0069;
    public static int resUpperN = 0x7f0c006b;
    public static int resUpperO = 0x7f0c006f;
    public static int resUpperP = 0x7f0c0073;
    public static int resUpperQ = 0x7f0c0078;
    public static int resUpperR = 0x7f0c0079;
    public static int resUpperS = 0x7f0c007b;
    public static int resUpperT = 0x7f0c007c;
    public static int resUpperU = 0x7f0c007d;
    public static int resUpperV = 0x7f0c0088;
    public static int resUpperW = 0x7f0c009a;
    public static int resUpperX = 0x7f0c009c;
    public static int resUpperY = 0x7f0c009d;
    public static int resUpperZ = 0x7f0c009f;

    /**
     * Each letter has fields ending in 0, 1 and 2, declared side by side, but their values come
     * from three separate ascending runs: suffix 0 spans 0x7f0c00a0 to 0x7f0c00f2, suffix 1 spans
     * 0x7f0c00f4 to 0x7f0c0152, and suffix 2 spans 0x7f0c0153 to 0x7f0c0206. For resLowerA the
     * three values are 0x7f0c00a0, 0x7f0c00f4 and 0x7f0c0153, one from each run. The runs do not
     * overlap and each one rises strictly, so no two literals in the file are equal.
     */
    public static int resLowerA0 = 0x7f0c00a0;
    /**
     * Suffix-1 values rise by uneven steps, for example 0x7f0c00fa for resLowerG1 and then
     * 0x7f0c00fd for resLowerH1, so a neighbour's id cannot be derived from this one.
     */
    public static int resLowerA1 = 0x7f0c00f4;
    public static int resLowerA2 = 0x7f0c0153;
    public static int resLowerB0 = 0x7f0c00a2;
    public static int resLowerB1 = 0x7f0c00f5;
    public static int resLowerB2 = 0x7f0c0154;
    public static int resLowerC0 = 0x7f0c00a3;
    public static int resLowerC1 = 0x7f0c00f6;
    public static int resLowerC2 = 0x7f0c0155;
    public static int resLowerD0 = 0x7f0c00a5;
    public static int resLowerD1 = 0x7f0c00f7;
    public static int resLowerD2 = 0x7f0c0156;
    public static int resLowerE0 = 0x7f0c00a6;
    public static int resLowerE1 = 0x7f0c00f8;
    public static int resLowerE2 = 0x7f0c0157;
    public static int resLowerF0 = 0x7f0c00a7;
    public static int resLowerF1 = 0x7f0c00f9;
    /**
     * resLowerF2 is 0x7f0c0159, two above resLowerE2, while the entries before it step by one; the
     * suffix-2 run has gaps like the other runs.
     */
    public static int resLowerF2 = 0x7f0c0159;
    public static int resLowerG0 = 0x7f0c00a8;
    public static int resLowerG1 = 0x7f0c00fa;
    public static int resLowerG2 = 0x7f0c015a;
    public static int resLowerH0 = 0x7f0c00a9;
    public static int resLowerH1 = 0x7f0c00fd;
    public static int resLowerH2 = 0x7f0c015b;
    public static int resLowerI0 = 0x7f0c00ac;
    public static int resLowerI1 = 0x7f0c0102;
    public static int resLowerI2 = 0x7f0c015c;
    public static int resLowerJ0 = 0x7f0c00ad;
    public static int resLowerJ1 = 0x7f0c0104;
    public static int resLowerJ2 = 0x7f0c015d;
    public static int resLowerK0 = 0x7f0c00ae;
    public static int resLowerK1 = 0x7f0c0105;
    public static int resLowerK2 = 0x7f0c015e;
    public static int resLowerL0 = 0x7f0c00af;
    public static int resLowerL1 = 0x7f0c0106;
    public static int resLowerL2 = 0x7f0c015f;
    public static int resLowerM0 = 0x7f0c00b3;
    public static int resLowerM1 = 0x7f0c0109;
    public static int resLowerM2 = 0x7f0c0165;
    public static int resLowerN0 = 0x7f0c00b4;
    public static int resLowerN1 = 0x7f0c010a;
    public static int resLowerN2 = 0x7f0c0166;
    public static int resLowerO0 = 0x7f0c00b5;
    public static int resLowerO1 = 0x7f0c010b;
    public static int resLowerO2 = 0x7f0c0169;
    public static int resLowerP0 = 0x7f0c00b6;
    public static int resLowerP1 = 0x7f0c010c;
    public static int resLowerP2 = 0x7f0c016b;
    public static int resLowerQ0 = 0x7f0c00b7;
    public static int resLowerQ1 = 0x7f0c010e;
    public static int resLowerQ2 = 0x7f0c016e;
    public static int resLowerR0 = 0x7f0c00ba;
    public static int resLowerR1 = 0x7f0c010f;
    public static int resLowerR2 = 0x7f0c016f;
    public static int resLowerS0 = 0x7f0c00c1;
    public static int resLowerS1 = 0x7f0c0113;
    public static int resLowerS2 = 0x7f0c0172;
    public static int resLowerT0 = 0x7f0c00c2;
    public static int resLowerT1 = 0x7f0c0115;
    public static int resLowerT2 = 0x7f0c0173;
    public static int resLowerU0 = 0x7f0c00c3;
    public static int resLowerU1 = 0x7f0c0117;
    public static int resLowerU2 = 0x7f0c0176;
    public static int resLowerV0 = 0x7f0c00c4;
    public static int resLowerV1 = 0x7f0c0119;
    /**
     * The suffix-2 run jumps from 0x7f0c0176 for resLowerU2 to 0x7f0c01b2 here, the widest step
     * between consecutive values within one run.
     */
    public static int resLowerV2 = 0x7f0c01b2;
    public static int resLowerW0 = 0x7f0c00c5;
    public static int resLowerW1 = 0x7f0c011b;
    public static int resLowerW2 = 0x7f0c01b9;
    public static int resLowerX0 = 0x7f0c00c6;
    public static int resLowerX1 = 0x7f0c011c;
    public static int resLowerX2 = 0x7f0c01c1;
    public static int resLowerY0 = 0x7f0c00c7;
    public static int resLowerY1 = 0x7f0c011d;
    public static int resLowerY2 = 0x7f0c01d8;
    public static int resLowerZ0 = 0x7f0c00c8;
    public static int resLowerZ1 = 0x7f0c011e;
    public static int resLowerZ2 = 0x7f0c01da;
    /**
     * Upper-case letters follow the lower-case ones in each run, so resUpperA0, resUpperA1 and
     * resUpperA2 continue the three sequences after resLowerZ0, resLowerZ1 and resLowerZ2.
     */
    public static int resUpperA0 = 0x7f0c00ca;
    public static int resUpperA1 = 0x7f0c0120;
    public static int resUpperA2 = 0x7f0c01dd;
    public static int resUpperB0 = 0x7f0c00cc;
    public static int resUpperB1 = 0x7f0c0122;
    public static int resUpperB2 = 0x7f0c01e1;
    public static int resUpperC0 = 0x7f0c00cd;
    public static int resUpperC1 = 0x7f0c0123;
    public static int resUpperC2 = 0x7f0c01e4;
    public static int resUpperD0 = 0x7f0c00ce;
    public static int resUpperD1 = 0x7f0c0124;
    public static int resUpperD2 = 0x7f0c01e5;
    public static int resUpperE0 = 0x7f0c00d2;
    public static int resUpperE1 = 0x7f0c0127;
    public static int resUpperE2 = 0x7f0c01e7;
    public static int resUpperF0 = 0x7f0c00d4;
    public static int resUpperF1 = 0x7f0c0131;
    public static int resUpperF2 = 0x7f0c01ee;
    public static int resUpperG0 = 0x7f0c00d5;
    public static int resUpperG1 = 0x7f0c0132;
    public static int resUpperG2 = 0x7f0c01ef;
    public static int resUpperH0 = 0x7f0c00d6;
    public static int resUpperH1 = 0x7f0c0133;
    public static int resUpperH2 = 0x7f0c01f0;
    public static int resUpperI0 = 0x7f0c00d7;
    public static int resUpperI1 = 0x7f0c0136;
    public static int resUpperI2 = 0x7f0c01f1;
    public static int resUpperJ0 = 0x7f0c00d8;
    public static int resUpperJ1 = 0x7f0c0137;
    public static int resUpperJ2 = 0x7f0c01f4;
    public static int resUpperK0 = 0x7f0c00d9;
    public static int resUpperK1 = 0x7f0c0139;
    public static int resUpperK2 = 0x7f0c01f7;
    public static int resUpperL0 = 0x7f0c00da;
    public static int resUpperL1 = 0x7f0c013b;
    public static int resUpperL2 = 0x7f0c01fb;
    public static int resUpperM0 = 0x7f0c00de;
    public static int resUpperM1 = 0x7f0c013c;
    public static int resUpperM2 = 0x7f0c01fc;
    public static int resUpperN0 = 0x7f0c00df;
    public static int resUpperN1 = 0x7f0c013d;
    public static int resUpperN2 = 0x7f0c01fd;
    public static int resUpperO0 = 0x7f0c00e0;
    public static int resUpperO1 = 0x7f0c013e;
    public static int resUpperO2 = 0x7f0c01fe;
    public static int resUpperP0 = 0x7f0c00e1;
    public static int resUpperP1 = 0x7f0c013f;
    public static int resUpperP2 = 0x7f0c01ff;
    public static int resUpperQ0 = 0x7f0c00e2;
    public static int resUpperQ1 = 0x7f0c0141;
    public static int resUpperQ2 = 0x7f0c0204;
    public static int resUpperR0 = 0x7f0c00e5;
    public static int resUpperR1 = 0x7f0c0142;
    public static int resUpperR2 = 0x7f0c0205;
    public static int resUpperS0 = 0x7f0c00e8;
    public static int resUpperS1 = 0x7f0c0144;
    public static int resUpperS2 = 0x7f0c0206;
    /**
     * From resUpperT to resUpperZ only the 0 and 1 suffixes exist, and the suffix-2 run ends at
     * resUpperS2, 0x7f0c0206. That gives this block 149 fields rather than 156.
     */
    public static int resUpperT0 = 0x7f0c00e9;
    public static int resUpperT1 = 0x7f0c0145;
    public static int resUpperU0 = 0x7f0c00ea;
    public static int resUpperU1 = 0x7f0c0147;
    public static int resUpperV0 = 0x7f0c00eb;
    public static int resUpperV1 = 0x7f0c0148;
    public static int resUpperW0 = 0x7f0c00ed;
    public static int resUpperW1 = 0x7f0c014d;
    public static int resUpperX0 = 0x7f0c00ee;
    public static int resUpperX1 = 0x7f0c014e;
    public static int resUpperY0 = 0x7f0c00f0;
    public static int resUpperY1 = 0x7f0c014f;
    public static int resUpperZ0 = 0x7f0c00f2;
    /**
     * resUpperZ1, at 0x7f0c0152, is the last suffix-1 value and sits one below resLowerA2, which
     * opens the suffix-2 run.
     */
    public static int resUpperZ1 = 0x7f0c0152;

    /**
     * From here each field copies an id from the generated R class during class initialization
     * instead of holding a literal, so a renamed or removed resource makes the reference fail to
     * compile rather than leaving a stale number.
     */
    public static int action_mode_search = R.layout.action_mode_search;
    public static int attributionLayout = R.layout.attribution_layout;
    public static int copyright_text = R.id.copyright_text;
    public static int drawerEntry = R.layout.drawer_entry;
    public static int drawerSeparator = R.layout.drawer_separator;
    public static int featureDetailsFragment = R.layout.feature_details_fragment;
    public static int fragment_location_peek = R.layout.fragment_location_peek;
    public static int fragmentWmsLayers = R.layout.fragment_wms_layers;
    public static int imageScaleLayout = R.layout.image_scale_layout;
    public static int layerListChildItem = R.layout.layer_list_child_item;
    public static int layerListGroupItem = R.layout.layer_list_group_item;
    public static int layerListLayout = R.layout.layer_list_layout;
    /**
     * It has an upper-case name, but like its neighbours it is an ordinary mutable field, not a
     * constant.
     */
    public static int LAYOUT_ROUTE_DETAILS = R.layout.layout_route_details;
    public static int layoutWmsLayerEdit = R.layout.layout_wms_layer_edit;
    public static int licenseDialog = R.layout.license_dialog;
    public static int listItemWmsLayer = R.layout.list_item_wms_layer;
    public static int navigationDrawer = R.layout.navigation_drawer;
    public static int resIdfeatureInfo2Category = R.layout.res_idfeature_info2_category;
    public static int resIdfeatureInfo2Fragment = R.layout.res_idfeature_info2_fragment;
    public static int resIdfeatureInfo2Item = R.layout.res_idfeature_info2_item;
    public static int searchResultGroupItem = R.layout.search_result_group_item;
    public static int searchResultItem = R.layout.search_result_item;
    public static int service_info = R.layout.service_info;
    public static int shapeListItem = R.layout.shape_list_item;
    public static int spinnerItem = R.layout.spinner_item;
    public static int terms_link = R.id.terms_link;
    public static int track_info_fragment = R.layout.track_info_fragment;
    public static int tripMasterActionBar = R.layout.trip_master_action_bar;
    public static int tripMasterActivity = R.layout.trip_master_activity;
    public static int tripMasterCell = R.layout.trip_master_cell;
    public static int wizardPageCaps = R.layout.wizard_page_caps;
    /**
     * Entries are listed alphabetically by field name, ignoring case. Since each value comes from
     * R, an entry's position affects no value.
     */
    public static int wizardPager = R.layout.wizard_pager;
}
