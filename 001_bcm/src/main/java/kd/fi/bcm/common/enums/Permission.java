package kd.fi.bcm.common.enums;

/** Data permissions of a permission class. */
public class Permission {

    /** Permission levels, as stored in data_auth: a smaller index means less access. */
    public enum DataTypeEnum {
        NO("1"),
        READ("2"),
        WRITEIN("3");

        private final String index;

        DataTypeEnum(String index) {
            this.index = index;
        }

        public String getIndex() {
            return index;
        }
    }

    /** Who a permission is granted to: a user group (0) or a user (1); the name is stored in usertype. */
    public enum UserTypeEnum {
        USERGROUP(0, "usergroup"),
        USER(1, "user");

        private final int index;
        private final String name;

        UserTypeEnum(int index, String name) {
            this.index = index;
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public static UserTypeEnum getUserTypeEnumByIndex(int index) {
            for (UserTypeEnum e : values()) {
                if (e.index == index) {
                    return e;
                }
            }
            return USER;
        }
    }
}
