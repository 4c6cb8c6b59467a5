/*
 * Holds two integer values describing a settings change, with plain getters and setters and no
 * validation, so any int is accepted and both are 0 until set.
 */
package com.heytap.mcssdk.liquid;

/**
 * 设置界面切换 model，对外类代表当时用户当时切换的类型
 *
 */
public class SettingChangeBean {
    // 灵动岛的同步方式
    private int changeType;
    // 总开关的状态
    private int switchStatus;

    public int getChangeType() {
        return changeType;
    }

    public int getSwitchStatus() {
        return switchStatus;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    public void setSwitchStatus(int switchStatus) {
        this.switchStatus = switchStatus;
    }

    @Override
    public String toString() {
        StringBuilder buidler = new StringBuilder();
        buidler.append("SettingChangeBean{");
        buidler.append("changeType=").append(changeType);
        buidler.append(", switchStatus=").append(switchStatus);
        buidler.append('}');
        return buidler.toString();
    }
}
