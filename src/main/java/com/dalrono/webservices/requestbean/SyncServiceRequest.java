/*
 * The body of the sync POST: cpId and uniqueId name the device, and OptionBean's flags choose
 * which sections the answer carries.
 */
package com.dalrono.webservices.requestbean;

public class SyncServiceRequest {

    private String cpId;
    private String uniqueId;
    private OptionBean option;

    public void setCpId(String cpId) {
        this.cpId = cpId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setOption(OptionBean option) {
        this.option = option;
    }

    /**
     * Each flag asks for one section. The first sync in the tests sets all five, while a later
     * sync sets only the one section that its command names; unset flags stay false.
     */
    public static class OptionBean {
        private boolean attribute;
        private boolean device;
        private boolean protocol;
        private boolean setting;
        private boolean sdkConfig;

        public void setAttribute(boolean attribute) {
            this.attribute = attribute;
        }

        public void setDevice(boolean device) {
            this.device = device;
        }

        public void setProtocol(boolean protocol) {
            this.protocol = protocol;
        }

        public void setSetting(boolean setting) {
            this.setting = setting;
        }

        public void setSdkConfig(boolean sdkConfig) {
            this.sdkConfig = sdkConfig;
        }
    }
}
