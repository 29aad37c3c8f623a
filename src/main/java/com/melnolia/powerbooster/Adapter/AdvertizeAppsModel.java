/*
 * Plain holder for one promoted-app record: nine string fields, each with a getter and setter that
 * do no checks or conversion. The id, active flag, order and creation time all stay strings, so a
 * caller that sorts or filters must parse them itself, and a field that was never set stays null.
 */
package com.melnolia.powerbooster.Adapter;

/**
 * One promoted app as the apps server sends it; every field is kept as the string received.
 */
public class AdvertizeAppsModel {
    private String app_id;
    private String app_name;
    private String app_package_name;
    private String app_group_id;
    private String app_icon;
    private String app_icon_s3;
    /**
     * Kept exactly as received; this class does not decide which values mean active.
     */
    private String app_is_active;
    /**
     * As a string, "10" sorts before "9", so parse it to a number before ordering by it.
     */
    private String app_order;
    private String app_created;

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getApp_package_name() {
        return app_package_name;
    }

    public void setApp_package_name(String app_package_name) {
        this.app_package_name = app_package_name;
    }

    public String getApp_group_id() {
        return app_group_id;
    }

    public void setApp_group_id(String app_group_id) {
        this.app_group_id = app_group_id;
    }

    public String getApp_icon() {
        return app_icon;
    }

    public void setApp_icon(String app_icon) {
        this.app_icon = app_icon;
    }

    public String getApp_icon_s3() {
        return app_icon_s3;
    }

    public void setApp_icon_s3(String app_icon_s3) {
        this.app_icon_s3 = app_icon_s3;
    }

    public String getApp_is_active() {
        return app_is_active;
    }

    public void setApp_is_active(String app_is_active) {
        this.app_is_active = app_is_active;
    }

    public String getApp_order() {
        return app_order;
    }

    public void setApp_order(String app_order) {
        this.app_order = app_order;
    }

    public String getApp_created() {
        return app_created;
    }

    public void setApp_created(String app_created) {
        this.app_created = app_created;
    }
}
