/*
 * The Gson target for the sync answer. Everything sits under data: the identity fields, the MQTT
 * protocol, and lists of devices, attributes and settings. A partial sync fills only the sections
 * it asked for and leaves the rest null. Only the four section fields have setters, so a section
 * from a partial answer can be set into an earlier, fuller one, while cpId, company and
 * deviceTemplateGuid have getters only.
 */
package com.dalrono.webservices.responsebean;

import java.util.List;

/**
 * getter setter method for the sync response; a partial sync fills only the sections it asked for
 */

public class SyncServiceResponse {

    /**
     * Null when the answer has no data object.
     */
    private DataBeanX data;

    public DataBeanX getData() {
        return data;
    }

    public static class DataBeanX {
        /**
         * In the tests, the values of these three fields appear at the top level of every
         * published message.
         */
        private String cpId;
        private String company;
        private String deviceTemplateGuid;
        private ProtocolBean protocol;
        private List<DevicesBean> devices;
        private List<AttributesBean> attributes;
        private List<SettingsBean> settings;

        public String getCpId() {
            return cpId;
        }

        public String getCompany() {
            return company;
        }

        public String getDeviceTemplateGuid() {
            return deviceTemplateGuid;
        }

        public ProtocolBean getProtocol() {
            return protocol;
        }

        public void setProtocol(ProtocolBean protocol) {
            this.protocol = protocol;
        }

        public List<DevicesBean> getDevices() {
            return devices;
        }

        public void setDevices(List<DevicesBean> devices) {
            this.devices = devices;
        }

        public List<AttributesBean> getAttributes() {
            return attributes;
        }

        public void setAttributes(List<AttributesBean> attributes) {
            this.attributes = attributes;
        }

        public List<SettingsBean> getSettings() {
            return settings;
        }

        public void setSettings(List<SettingsBean> settings) {
            this.settings = settings;
        }

        // The MQTT connection; the SDK publishes on pubTopic and subscribes to subTopic.
        public static class ProtocolBean {
            private String host;
            /**
             * An int, so a port missing from the JSON leaves 0.
             */
            private int port;
            /**
             * The broker logs the client by this id, which is demo-dev1 in the tests.
             */
            private String clientId;
            private String userName;
            /**
             * May be null; connectMQTTService then sets no password.
             */
            private String password;
            /**
             * The topic for published data, e.g. devices/dev1/telemetry in the tests; subTopic is
             * where commands arrive, e.g. devices/dev1/commands.
             */
            private String pubTopic;
            private String subTopic;

            public String getHost() {
                return host;
            }

            public int getPort() {
                return port;
            }

            public String getClientId() {
                return clientId;
            }

            public String getUserName() {
                return userName;
            }

            public String getPassword() {
                return password;
            }

            public String getPubTopic() {
                return pubTopic;
            }

            public String getSubTopic() {
                return subTopic;
            }
        }

        /**
         * A device under this template: readings name it by uniqueId, and its guid goes into each
         * published device entry, e.g. d-guid-1 for dev1.
         */
        public static class DevicesBean {
            private String uniqueId;
            private String guid;
            private String tag;

            public String getUniqueId() {
                return uniqueId;
            }

            public String getGuid() {
                return guid;
            }

            public String getTag() {
                return tag;
            }
        }

        /**
         * An attribute entry for one device tag. The tests check that an entry with another tag
         * placed earlier in the list is not used for the device's readings.
         */
        public static class AttributesBean {
            private String parent;
            private String guid;
            private String tag;
            private List<DataBean> data;

            public String getParent() {
                return parent;
            }

            public String getGuid() {
                return guid;
            }

            public String getTag() {
                return tag;
            }

            public List<DataBean> getData() {
                return data;
            }

            /**
             * dataType and dataValidation are held as strings, exactly as they arrive in the
             * answer.
             */
            public static class DataBean {
                private String localName;
                private String guid;
                private String dataType;
                private String dataValidation;

                public String getLocalName() {
                    return localName;
                }

                public String getGuid() {
                    return guid;
                }

                public String getDataType() {
                    return dataType;
                }

                public String getDataValidation() {
                    return dataValidation;
                }
            }
        }

        public static class SettingsBean {
            private String localName;
            private String value;
        }
    }
}
