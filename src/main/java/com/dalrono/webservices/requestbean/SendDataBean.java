/*
 * The outgoing telemetry message, built with setters. Its field names and their order match the
 * keys and order of the published JSON checked in DalroNoTest, so renaming or reordering a field
 * changes the message. It nests three levels: device entries, then attribute groups, then single
 * values.
 */
package com.dalrono.webservices.requestbean;

import java.util.List;

public class SendDataBean {

    private String cpId;
    private String company;
    private String time;
    private String deviceTemplateGuid;
    /**
     * RPT or FLT. In the tests a message is RPT only when a value of a known device meets its
     * attribute's rule.
     */
    private String msgType;
    /**
     * The SDK's environment, language and version, e.g. env poc, lang android and ver 1.0 in the
     * tests.
     */
    private SdkBean sdk;
    private List<DataBeanXX> data;

    public void setCpId(String cpId) {
        this.cpId = cpId;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDeviceTemplateGuid(String deviceTemplateGuid) {
        this.deviceTemplateGuid = deviceTemplateGuid;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setSdk(SdkBean sdk) {
        this.sdk = sdk;
    }

    public void setData(List<DataBeanXX> data) {
        this.data = data;
    }

    public static class SdkBean {
        private String env;
        private String lang;
        private String ver;

        public void setEnv(String env) {
            this.env = env;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }
    }

    /**
     * One device's entry: the reading's uniqueId, a timestamp, the device guid from sync and the
     * device's attribute groups. Gson leaves out null fields, so an entry for an unknown device
     * starts with its data.
     */
    public static class DataBeanXX {
        private String uniqueId;
        private String dTime;
        private String guid;
        private List<DataBeanX> data;

        public void setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
        }

        public void setdTime(String dTime) {
            this.dTime = dTime;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        public void setData(List<DataBeanX> data) {
            this.data = data;
        }

        /**
         * One attribute group. Ungrouped values share a group with an empty parent and guid, while
         * grouped ones carry the parent's name and guid, e.g. gyro and a-guid-gyro.
         */
        public static class DataBeanX {
            private String parent;
            private String guid;
            private String sTime;
            private List<DataBean> data;

            public void setParent(String parent) {
                this.parent = parent;
            }

            public void setGuid(String guid) {
                this.guid = guid;
            }

            public void setsTime(String sTime) {
                this.sTime = sTime;
            }

            public void setData(List<DataBean> data) {
                this.data = data;
            }

            /**
             * One value: the attribute guid, its local name and the reading as a string, e.g.
             * temperature with value 25.
             */
            public static class DataBean {
                private String guid;
                private String localName;
                private String value;

                public void setGuid(String guid) {
                    this.guid = guid;
                }

                public void setLocalName(String localName) {
                    this.localName = localName;
                }

                public void setValue(String value) {
                    this.value = value;
                }
            }
        }
    }
}
