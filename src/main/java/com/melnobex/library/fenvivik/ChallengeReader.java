/*
 * Parses challenges from a BufferedReader in three text layouts: a JSON object spread over several
 * lines, loose key/value lines, and three plain lines. Each reader fills a caller-supplied
 * Challenge in place, so fields missing from the input keep their earlier values. Errors are
 * appended to messageText instead of being thrown. The readers return -1 on failure, 1 when input
 * ends before a record is complete and 0 after a full record, so a caller can loop until the
 * result is non-zero. All lines come through readNonEmptyLine, which skips blank lines and retries
 * failed reads.
 */
package com.melnobex.library.fenvivik;

import java.io.BufferedReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeReader {

    /**
     * Returns true after closing the reader, or appends the error and returns false; it never
     * throws.
     */
    public static boolean closeReader(BufferedReader reader, StringBuilder messageText, String fileName) {
        try {
            reader.close();
            return true;
        } catch (IOException e) {
            messageText.append("\nError")
                    .append("\nUnable to close ").append(fileName).append(".")
                    .append("\nexception: ").append(e.getMessage());
        }
        return false;
    }

    /**
     * Each field is applied only when its key is present. A value that cannot be read is reported
     * and that field left unchanged, while the other fields are still read. org.json's getInt and
     * getBoolean also accept numeric and true/false strings, which lets the all-string objects
     * from readKeyValueChallenge work here.
     */
    private static void parseFields(Challenge challenge, JSONObject jsonObject, String language, StringBuilder messageText) {
        String field;
        // get language
        if (!jsonObject.has(language))
            language = "en";
        if (jsonObject.has(language)) {
            try {
                field = jsonObject.getString(language);
                challenge.description = field;
            } catch (JSONException e) {
                messageText.append("\nError")
                        .append("\nUnable to parse description: ").append(jsonObject).append("\nexception:").append(e.getMessage());
            }
        }
        // get dirtiness
        if (jsonObject.has(ExportChallenges.KEY_DIRTY)) {
            try {
                // Turning the int into text and back yields the same int. challengeId below is
                // read the same way and widened to long.
                field = jsonObject.getInt(ExportChallenges.KEY_DIRTY) + "";
                challenge.dirtiness = Integer.parseInt(field);
            } catch (JSONException e) {
                messageText.append("\nError")
                        .append("\nUnable to parse dirtiness: ").append(jsonObject).append("\nexception:").append(e.getMessage());
            }
        }
        // get minPlayers
        if (jsonObject.has(ExportChallenges.KEY_MIN_PLAYERS)) {
            try {
                field = jsonObject.getInt(ExportChallenges.KEY_MIN_PLAYERS) + "";
                challenge.minPeople = Integer.parseInt(field);
            } catch (JSONException e) {
                messageText.append("\nError")
                        .append("\nUnable to parse minPlayers: ").append(jsonObject).append("\nexception:").append(e.getMessage());
            }
        }
        // get gender
        if (jsonObject.has(ExportChallenges.KEY_GENDER)) {
            try {
                field = jsonObject.getInt(ExportChallenges.KEY_GENDER) + "";
                challenge.gender = Integer.parseInt(field);
            } catch (JSONException e) {
                messageText.append("\nError")
                        .append("\nUnable to parse gender: ").append(jsonObject).append("\nexception:").append(e.getMessage());
            }
        }
        // get challenge id
        if (jsonObject.has(ExportChallenges.KEY_CHALLENGE_ID)) {
            try {
                field = jsonObject.getInt(ExportChallenges.KEY_CHALLENGE_ID) + "";
                challenge.challengeId = Integer.parseInt(field);
            } catch (JSONException e) {
                messageText.append("\nError")
                        .append("\nUnable to parse challenge id: ").append(jsonObject).append("\nexception:").append(e.getMessage());
            }
        }
        // get orientation
        if (jsonObject.has(ExportChallenges.KEY_ORIENTATION)) {
            try {
                field = jsonObject.getInt(ExportChallenges.KEY_ORIENTATION) + "";
                challenge.orientation = Integer.parseInt(field);
            } catch (JSONException e) {
                messageText.append("\nError")
                        .append("\nUnable to parse orientation: ").append(jsonObject).append("\nexception:").append(e.getMessage());
            }
        }
        // get pack
        if (jsonObject.has(ExportChallenges.KEY_PACK)) {
            try {
                field = jsonObject.getString(ExportChallenges.KEY_PACK);
                challenge.pack = field;
            } catch (JSONException e) {
                messageText.append("\nError")
                        .append("\nUnable to parse pack: ").append(jsonObject).append("\nexception:").append(e.getMessage());
            }
        }
        // get parse id
        if (jsonObject.has(ExportChallenges.KEY_PARSE_ID)) {
            try {
                field = jsonObject.getString(ExportChallenges.KEY_PARSE_ID);
                challenge.parseId = field;
            } catch (JSONException e) {
                messageText.append("\nError")
                        .append("\nUnable to parse parse id: ").append(jsonObject).append("\nexception:").append(e.getMessage());
            }
        }
        // get isActive
        if (jsonObject.has(ExportChallenges.KEY_IS_ACTIVE)) {
            try {
                boolean boolField = jsonObject.getBoolean(ExportChallenges.KEY_IS_ACTIVE);
                challenge.isActive = boolField;
            } catch (JSONException e) {
                messageText.append("\nError")
                        .append("\nUnable to parse is_active: ").append(jsonObject).append("\nexception:").append(e.getMessage());
            }
        }
    }

    /**
     * @return -1 if failure, 1 at the end of the input, otherwise 0
     */
    public static int readJsonChallenge(BufferedReader reader, Challenge challenge, String language, StringBuilder messageText) {
        StringBuilder sb = new StringBuilder();
        String line = "";
        // Joins trimmed non-empty lines with no separator until a line that is exactly }, so the
        // closing brace must stand alone on its line. If input ends first, the method returns 1
        // and drops the partial text.
        do {
            try {
                line = readNonEmptyLine(reader, challenge);
            } catch (IOException e) {
                messageText.append("\nError")
                        .append("\nUnable to read line.")
                        .append("\nexception:").append(e.getMessage());
                return -1;
            }
            if (line == null)
                return 1;
            sb.append(line);
        } while (!line.equals("}"));
        JSONObject challengeJson;
        try {
            // A malformed object is reported and returns -1 without touching challenge.
            challengeJson = new JSONObject(sb.toString());
        } catch (JSONException e) {
            messageText.append("\nError")
                    .append("\nUnable to convert challenge to json object: ").append(sb)
                    .append("\nexception:").append(e.getMessage());
            return -1;
        }

        parseFields(challenge, challengeJson, language, messageText);
        return 0;
    }

    /**
     * @return -1 if failure, 1 at the end of the input, otherwise 0
     */
    public static int readKeyValueChallenge(BufferedReader reader, Challenge challenge, String language, StringBuilder messageText) {
        // A new object for each record; a key that appears twice keeps its last value.
        JSONObject challengeJson = new JSONObject();
        String line = "";
        do {
            try {
                line = readNonEmptyLine(reader, challenge);
            } catch (IOException e) {
                messageText.append("\nError")
                        .append("\nUnable to read line.")
                        .append("\nexception:").append(e.getMessage());
                return -1;
            }
            if (line == null)
                return 1;
            // continue inside a do-while still tests the loop condition, so the } line ends the
            // record while a { line is simply skipped.
            if (line.equals("{") || line.equals("}"))
                continue;
            // For a line such as "dirty": "3", the first colon splits key from value, and the key
            // loses its quotes to give dirty. A value ending in a comma drops its leading quote
            // and its trailing quote-comma to give 3; without a comma only the quotes go. Escaped
            // quotes are then unescaped. An unquoted "k": 3, leaves 3, and substring(1, 0) throws.
            String key = "", value = "";
            try {
                int colonIndex = line.indexOf(':');
                key = line.substring(0, colonIndex).trim();
                value = line.substring(colonIndex + 1, line.length()).trim();
                key = key.substring(1, key.length() - 1);
                if (value.endsWith(",")) {
                    value = value.substring(1, value.length() - 2);
                } else {
                    value = value.substring(1, value.length() - 1);
                }
                value = value.replace("\\\"", "\"");
            } catch (Exception e) {
                messageText.append("\nError")
                        .append("\nUnable to parse line: ").append(line)
                        .append("\nexception:").append(e.getMessage());
                continue;
            }
            try {
                challengeJson.put(key, value);
            } catch (JSONException e) {
                messageText.append("\nError")
                        .append("\nUnable to json put: ").append(line)
                        .append("\nexception:").append(e.getMessage());
            }
        } while (!line.equals("}"));

        // Every value here is a string, which parseFields converts.
        parseFields(challenge, challengeJson, language, messageText);
        return 0;
    }

    /**
     * Reads description, dirtiness and minimum players from three consecutive non-empty lines,
     * with the same return codes as the other readers.
     */
    public static int readPlainChallenge(BufferedReader reader, Challenge challenge, StringBuilder messageText) {
        for (int lineNumber = 0; lineNumber <= 2; lineNumber++) {
            String line;
            try {
                line = readNonEmptyLine(reader, challenge);
            } catch (IOException e) {
                messageText.append("\nError")
                        .append("\nUnable to read line.")
                        .append("\nChallenge description:").append(challenge.description)
                        .append("\ndirtiness:").append(challenge.dirtiness)
                        .append("\nexception:").append(e.getMessage());
                return -1;
            }
            // When input ends partway through a record this returns 1, and the lines read so far
            // are already written into challenge.
            if (line == null)
                return 1;
            switch (lineNumber) {
                case 0:
                    challenge.description = line;
                    break;
                case 1:
                    int dirtiness;
                    try {
                        dirtiness = Integer.parseInt(line);
                    } catch (NumberFormatException e) {
                        messageText.append("\nError")
                                .append("\nUnable to parse dirtiness: ").append(line)
                                .append("\nChallenge description:").append(challenge.description)
                                .append("\ndirtiness:").append(challenge.dirtiness);
                        // -1 marks a failed parse so the field keeps its value; an input line of
                        // -1 is treated the same way.
                        dirtiness = -1;
                    }
                    if (dirtiness != -1)
                        challenge.dirtiness = dirtiness;
                    break;
                case 2:
                    int minPlayers;
                    try {
                        minPlayers = Integer.parseInt(line);
                    } catch (NumberFormatException e) {
                        messageText.append("\nError")
                                .append("\nUnable to parse minPeople: ").append(line)
                                .append("\nChallenge description:").append(challenge.description)
                                .append("\ndirtiness:").append(challenge.dirtiness)
                                .append("\nminPeople:").append(challenge.minPeople);
                        minPlayers = -1;
                    }
                    if (minPlayers != -1)
                        challenge.minPeople = minPlayers;
                    break;
            }
        }
        // Plain records have no activity flag, so each one read is marked active.
        challenge.isActive = true;
        return 0;
    }

    /**
     * Returns the next line trimmed, skipping lines that are blank after trimming, or null at end
     * of input.
     */
    public static String readNonEmptyLine(BufferedReader reader, Challenge challenge) throws IOException {
        String line = null;
        boolean tryReadLineAgain = true;
        while (tryReadLineAgain) {
            tryReadLineAgain = false;
            // up to three attempts per line
            for (int i = 0; i < 3; i++)
                try {
                    line = reader.readLine();
                    break;
                } catch (IOException e) {
                    // Only the third consecutive failure is rethrown; the first two are retried
                    // silently.
                    if (i == 2)
                        throw e;
                }
            line = line == null ? null : line.trim();
            if (line != null && line.equals("")) {
                tryReadLineAgain = true;
            }
        }
        return line;
    }
}
