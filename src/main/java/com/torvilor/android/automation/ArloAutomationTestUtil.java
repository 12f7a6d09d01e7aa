/*
 * Supplies fixed JSON texts for tests of automation parsing, each built from string literals and
 * returned unchanged by a static method. The methods share no state and may be called in any
 * order, and nothing here reads or parses the text. The texts cover three shapes: a minimal
 * document wrapped under a data key, a bare mode object, and a location list holding a full
 * automation document with modes, per-device trigger rules, cross-device actions and one weekly
 * schedule. Some device ids appear in more than one fixture, so a test can link a rule, an
 * external action or a schedule entry to the same device.
 */
package com.torvilor.android.automation;

/**
 * Only static methods are declared, so callers use the class name; the implicit public constructor
 * still exists, but no instance state is kept.
 */
public class ArloAutomationTestUtil {

    /**
     * Returns the smallest fixture: a top-level data object whose single key is a device-style id
     * and whose value is one automation document with revision 22, an empty schedules list and two
     * modes. mode0 has type disarmed and no devices key, while mode1 has type armed and an empty
     * devices object. Here schemaVersion is the string "1", whereas getTestAutomationData uses the
     * number 1, so code that reads both fixtures meets that field as a string in one and a number
     * in the other.
     */
    public static String getTestAutomationMinsklight(){
        // Wrapping the literal in new String gives a distinct object on every call, so two results
        // compare equal with equals but not with ==, though the text is the same each time. Both
        // timeZone and olsonTimeZone hold rule-style text here, not a zone name such as the
        // America/Los_Angeles used in getTestAutomationData.
        return new String("{\n" +
                "\t\"data\" : {\n" +
                "\t\t\"DEV-100-73192_BTA15953F0004\" : {\n" +
                "\t\t\t\"schemaVersion\" : \"1\",\n" +
                "\t\t\t\"modes\" : [{\n" +
                "\t\t\t\t\t\"name\" : \"\",\n" +
                "\t\t\t\t\t\"id\" : \"mode0\",\n" +
                "\t\t\t\t\t\"type\" : \"disarmed\"\n" +
                "\t\t\t\t}, {\n" +
                "\t\t\t\t\t\"devices\" : {},\n" +
                "\t\t\t\t\t\"name\" : \"\",\n" +
                "\t\t\t\t\t\"id\" : \"mode1\",\n" +
                "\t\t\t\t\t\"type\" : \"armed\"\n" +
                "\t\t\t\t}\n" +
                "\t\t\t],\n" +
                "\t\t\t\"olsonTimeZone\" : \"OLSONPST8PDT,M3.2.0,M11.1.0\",\n" +
                "\t\t\t\"schedules\" : [],\n" +
                "\t\t\t\"timeZone\" : \"PST8PDT,M3.2.0,M11.1.0\",\n" +
                "\t\t\t\"type\" : \"automation\",\n" +
                "\t\t\t\"revision\" : 22\n" +
                "\t\t}\n" +
                "\t}\n" +
                "}");
    }

    /**
     * Returns one mode object on its own, not inside a modes array or a data wrapper, with a name
     * but no id or type key. Its devices map has two entries with identical settings: a
     * motionStart rule at sensitivity 80 with a fixedTime stop of duration 30, snapshot off, push
     * and email on, and an audioStart rule at sensitivity 3 whose action field names motionStart
     * instead of listing actions of its own. Rule ids run from rule1 to rule4 across both devices,
     * so no id repeats.
     */
    public static String getModeTestString(){
        // The text begins with a newline and a space before the opening brace, so whatever parses
        // it must skip leading whitespace. Because the whole expression is a concatenation of
        // literals, it is a compile-time constant, and each call returns the same interned String
        // instance.
        return "\n" +
                " {\n" +
                "    \"name\": \"User Created Mode 12\",\n" +
                "    \"devices\": {\n" +
                "        \"4PY1667RA0078\": {\n" +
                "            \"motionStart\": {\n" +
                "                \"enabled\": true,\n" +
                "                \"id\": \"rule1\",\n" +
                "                \"sensitivity\": 80,\n" +
                "                \"recordVideo\": {\n" +
                "                    \"enabled\": true,\n" +
                "                    \"stopCondition\": \"fixedTime\",\n" +
                "                    \"fixedTime\": {\n" +
                "                        \"duration\": 30\n" +
                "                    }\n" +
                "                },\n" +
                "                \"recordSnapshot\": {\n" +
                "                    \"enabled\": false\n" +
                "                },\n" +
                "                \"pushNotification\": {\n" +
                "                    \"enabled\": true\n" +
                "                },\n" +
                "                \"sendEmail\": {\n" +
                "                    \"enabled\": true,\n" +
                "                    \"recipients\": [\n" +
                "                        \"__OWNER_EMAIL__\"\n" +
                "                    ]\n" +
                "                }\n" +
                "            },\n" +
                "            \"audioStart\": {\n" +
                "                \"enabled\": true,\n" +
                "                \"id\": \"rule2\",\n" +
                "                \"sensitivity\": 3,\n" +
                "                \"action\": \"motionStart\"\n" +
                "            }\n" +
                "        },\n" +
                "        \"4XH2727SBDC20\": {\n" +
                "            \"motionStart\": {\n" +
                "                \"enabled\": true,\n" +
                "                \"id\": \"rule3\",\n" +
                "                \"sensitivity\": 80,\n" +
                "                \"recordVideo\": {\n" +
                "                    \"enabled\": true,\n" +
                "                    \"stopCondition\": \"fixedTime\",\n" +
                "                    \"fixedTime\": {\n" +
                "                        \"duration\": 30\n" +
                "                    }\n" +
                "                },\n" +
                "                \"recordSnapshot\": {\n" +
                "                    \"enabled\": false\n" +
                "                },\n" +
                "                \"pushNotification\": {\n" +
                "                    \"enabled\": true\n" +
                "                },\n" +
                "                \"sendEmail\": {\n" +
                "                    \"enabled\": true,\n" +
                "                    \"recipients\": [\n" +
                "                        \"__OWNER_EMAIL__\"\n" +
                "                    ]\n" +
                "                }\n" +
                "            },\n" +
                "            \"audioStart\": {\n" +
                "                \"enabled\": true,\n" +
                "                \"id\": \"rule4\",\n" +
                "                \"sensitivity\": 3,\n" +
                "                \"action\": \"motionStart\"\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                " }";
    }

    /**
     * Returns the largest fixture: a locations array with one entry in which the location fields
     * (locationType, locationId, locationName) sit beside the automation fields, revision 7, an
     * empty scenes list, three modes and one schedule. mode0 is disarmed with no devices. mode1 is
     * armed with two devices whose motionStart rules carry no id or name. mode2 is custom, with
     * named motion and audio triggers whose external maps attach actions to other devices. Device
     * 4PY16A7BA22B9 appears in mode2 only as an external lightOn target, not as a trigger device
     * there.
     */
    public static String getTestAutomationData(){
        // Traits a parser meets here: in mode2, the motionStart external map of 48B14C720AF80
        // includes that same id, carrying a sirenAlert. The lightOn colors are strings starting
        // with 0x, held under a multi key that matches its colorMode. Several recordVideo blocks
        // use stopCondition motionStop yet still carry a fixedTime duration of 30. The schedule
        // has one weeklyAction entry over five two-letter days, whose startActions enable mode1
        // and disable mode0 and whose endActions do the reverse with no scene or deviceActions
        // keys. Its deviceActions target 4PY1667RA0078, an id found in getModeTestString but in
        // none of this fixture's modes.
        return  "{\n" +
        "    \"locations\": [{\n" +
        "        \"locationType\": \"_DEFAULT\",\n" +
        "        \"locationId\": \"12345\",\n" +
        "        \"locationName\": \"Home\",\n" +
        "       \"type\": \"automation\",\n" +
        "  \"schemaVersion\": 1,\n" +
        "  \"revision\": 7,\n" +
        "  \"timeZone\": \"PST8PDT,M3.2.0,M11.1.0\",\n" +
        "  \"olsonTimeZone\": \"America/Los_Angeles\",\n" +
        "  \"scenes\": [],\n" +
        "  \"modes\": [\n" +
        "    {\n" +
        "      \"name\": \"\",\n" +
        "      \"id\": \"mode0\",\n" +
        "      \"type\": \"disarmed\"\n" +
        "    },\n" +
        "    {\n" +
        "      \"name\": \"\",\n" +
        "      \"id\": \"mode1\",\n" +
        "      \"type\": \"armed\",\n" +
        "      \"devices\": {\n" +
        "        \"4PY16A7BA22B9\": {\n" +
        "          \"motionStart\": {\n" +
        "            \"enabled\": true,\n" +
        "            \"sensitivity\": 80,\n" +
        "              \"recordVideo\": {\n" +
        "              \"enabled\": true,\n" +
        "              \"stopCondition\": \"fixedTime\",\n" +
        "              \"fixedTime\": {\n" +
        "                \"duration\": 30\n" +
        "              }\n" +
        "            },\n" +
        "            \"recordSnapshot\": {\n" +
        "              \"enabled\": false\n" +
        "            },\n" +
        "            \"pushNotification\": {\n" +
        "              \"enabled\": true\n" +
        "            },\n" +
        "            \"sendEmail\": {\n" +
        "              \"enabled\": true,\n" +
        "              \"recipients\": [\n" +
        "                \"__OWNER_EMAIL__\"\n" +
        "              ]\n" +
        "            }\n" +
        "          }\n" +
        "        },\n" +
        "        \"4WD171SA374CC\": {\n" +
        "          \"motionStart\": {\n" +
        "            \"enabled\": true,\n" +
        "            \"sensitivity\": 80,\n" +
        "              \"recordVideo\": {\n" +
        "              \"enabled\": true,\n" +
        "              \"stopCondition\": \"fixedTime\",\n" +
        "              \"fixedTime\": {\n" +
        "                \"duration\": 30\n" +
        "              }\n" +
        "            },\n" +
        "            \"recordSnapshot\": {\n" +
        "              \"enabled\": false\n" +
        "            },\n" +
        "            \"pushNotification\": {\n" +
        "              \"enabled\": true\n" +
        "            },\n" +
        "            \"sendEmail\": {\n" +
        "              \"enabled\": true,\n" +
        "              \"recipients\": [\n" +
        "                \"__OWNER_EMAIL__\"\n" +
        "              ]\n" +
        "            }\n" +
        "          }\n" +
        "        }\n" +
        "      }\n" +
        "    },\n" +
        "    {\n" +
        "      \"name\": \"custom mode\",\n" +
        "      \"id\": \"mode2\",\n" +
        "      \"type\": \"custom\",\n" +
        "      \"devices\": {\n" +
        "        \"48B14C720AF80\": {\n" +
        "          \"motionStart\": {\n" +
        "            \"enabled\": true,\n" +
        "            \"name\": \"motion trigger\",\n" +
        "            \"sensitivity\": 70,\n" +
        "            \"recordVideo\": {\n" +
        "              \"enabled\": true,\n" +
        "              \"stopCondition\": \"fixedTime\",\n" +
        "              \"fixedTime\": {\n" +
        "                \"duration\": 30\n" +
        "              }\n" +
        "            },\n" +
        "            \"recordSnapshot\": {\n" +
        "              \"enabled\": false\n" +
        "            },\n" +
        "            \"pushNotification\": {\n" +
        "              \"enabled\": true\n" +
        "            },\n" +
        "            \"sendEmail\": {\n" +
        "              \"enabled\": true,\n" +
        "              \"recipients\": [\n" +
        "                \"__OWNER_EMAIL__\"\n" +
        "              ]\n" +
        "            },\n" +
        "            \"external\": {\n" +
        "              \"4WD171SA374CC\": {\n" +
        "                \"recordVideo\": {\n" +
        "                  \"enabled\": true,\n" +
        "                  \"stopCondition\": \"motionStop\",\n" +
        "                  \"fixedTime\": {\n" +
        "                    \"duration\": 30\n" +
        "                  }\n" +
        "                },\n" +
        "                \"recordSnapshot\": {\n" +
        "                  \"enabled\": false\n" +
        "                }\n" +
        "              },\n" +
        "              \"48B14C720AF80\": {\n" +
        "                \"sirenAlert\": {\n" +
        "                  \"enabled\": true,\n" +
        "                  \"sirenState\": \"on\",\n" +
        "                  \"duration\": 30,\n" +
        "                  \"pattern\": \"alarm\",\n" +
        "                  \"volume\": 8\n" +
        "                }\n" +
        "              },\n" +
        "              \"4PY16A7BA22B9\": {\n" +
        "                \"lightOn\": {\n" +
        "                  \"enabled\": true,\n" +
        "                  \"brightness\": 90,\n" +
        "                  \"duration\": 20,\n" +
        "                  \"flash\": \"slow\",\n" +
        "                  \"colorMode\": \"multi\",\n" +
        "                  \"multi\": {\n" +
        "                    \"color1\": \"0xFF0008\",\n" +
        "                    \"color2\": \"0x23FF02\",\n" +
        "                    \"color3\": \"0x2100FF\",\n" +
        "                    \"cycle\": 2\n" +
        "                  }\n" +
        "                }\n" +
        "              }\n" +
        "            }\n" +
        "          },\n" +
        "          \"audioStart\": {\n" +
        "            \"enabled\": true,\n" +
        "            \"name\": \"audio trigger\",\n" +
        "            \"sensitivity\": 3,\n" +
        "            \"recordVideo\": {\n" +
        "              \"enabled\": true,\n" +
        "              \"stopCondition\": \"fixedTime\",\n" +
        "              \"fixedTime\": {\n" +
        "                \"duration\": 30\n" +
        "              }\n" +
        "            },\n" +
        "            \"recordSnapshot\": {\n" +
        "              \"enabled\": false\n" +
        "            },\n" +
        "            \"pushNotification\": {\n" +
        "              \"enabled\": true\n" +
        "            },\n" +
        "            \"sendEmail\": {\n" +
        "              \"enabled\": true,\n" +
        "              \"recipients\": [\n" +
        "                \"__OWNER_EMAIL__\"\n" +
        "              ]\n" +
        "            },\n" +
        "            \"external\": {\n" +
        "              \"4WD171SA374CC\": {\n" +
        "                \"recordVideo\": {\n" +
        "                  \"enabled\": true,\n" +
        "                  \"stopCondition\": \"motionStop\",\n" +
        "                  \"fixedTime\": {\n" +
        "                    \"duration\": 30\n" +
        "                  }\n" +
        "                },\n" +
        "                \"recordSnapshot\": {\n" +
        "                  \"enabled\": false\n" +
        "                }\n" +
        "              }\n" +
        "            }\n" +
        "          }\n" +
        "        },\n" +
        "        \"4WD171SA374CC\": {\n" +
        "          \"motionStart\": {\n" +
        "            \"enabled\": true,\n" +
        "            \"name\": \"motion trigger\",\n" +
        "            \"sensitivity\": 70,\n" +
        "            \"recordVideo\": {\n" +
        "              \"enabled\": true,\n" +
        "              \"stopCondition\": \"motionStop\",\n" +
        "              \"fixedTime\": {\n" +
        "                \"duration\": 30\n" +
        "              }\n" +
        "            },\n" +
        "            \"recordSnapshot\": {\n" +
        "              \"enabled\": false\n" +
        "            },\n" +
        "            \"pushNotification\": {\n" +
        "              \"enabled\": true\n" +
        "            },\n" +
        "            \"sendEmail\": {\n" +
        "              \"enabled\": true,\n" +
        "              \"recipients\": [\n" +
        "                \"__OWNER_EMAIL__\"\n" +
        "              ]\n" +
        "            },\n" +
        "            \"external\": {\n" +
        "              \"48B14C720AF80\": {\n" +
        "                \"recordVideo\": {\n" +
        "                  \"enabled\": true,\n" +
        "                  \"stopCondition\": \"motionStop\",\n" +
        "                  \"fixedTime\": {\n" +
        "                    \"duration\": 30\n" +
        "                  }\n" +
        "                },\n" +
        "                \"recordSnapshot\": {\n" +
        "                  \"enabled\": false\n" +
        "                }\n" +
        "              }\n" +
        "            }\n" +
        "          }\n" +
        "        }\n" +
        "      }\n" +
        "    }\n" +
        "  ],\n" +
        "  \"schedules\": [\n" +
        "    {\n" +
        "      \"id\": \"schedule.1\",\n" +
        "      \"name\": \"Arm camera M-F 8-5\",\n" +
        "      \"enabled\": true,\n" +
        "      \"schedule\": [\n" +
        "        {\n" +
        "          \"type\": \"weeklyAction\",\n" +
        "          \"startTime\": 480,\n" +
        "          \"duration\": 540,\n" +
        "          \"days\": [\n" +
        "            \"Mo\",\n" +
        "            \"Tu\",\n" +
        "            \"We\",\n" +
        "            \"Th\",\n" +
        "            \"Fr\"\n" +
        "          ],\n" +
        "          \"startActions\": {\n" +
        "            \"enableModes\": [\n" +
        "              \"mode1\"\n" +
        "            ],\n" +
        "            \"disableModes\": [\n" +
        "              \"mode0\"\n" +
        "            ],\n" +
        "            \"enableScenes\": [],\n" +
        "            \"disbleScenes\": [],\n" +
        "            \"deviceActions\": {\n" +
        "              \"4PY1667RA0078\": {\n" +
        "                \"recordVideo\": {\n" +
        "                  \"stopCondition\": \"fixedTime\",\n" +
        "                  \"fixedTime\": {\n" +
        "                    \"duration\": 30\n" +
        "                  }\n" +
        "                }\n" +
        "              }\n" +
        "            }\n" +
        "          },\n" +
        "          \"endActions\": {\n" +
        "            \"enableModes\": [\n" +
        "              \"mode0\"\n" +
        "            ],\n" +
        "            \"disableModes\": [\n" +
        "              \"mode1\"\n" +
        "            ]\n" +
        "          }\n" +
        "        }\n" +
        "      ]\n" +
        "    }\n" +
        "  ] }]\n" +
        "}";
    }
}
