package com.dranonia.carfaxforpolice.vin_scanner.model;

public class ScannedVin {
    private final String data;
    private static int MAX_VIN_LENGTH = 17;

    public ScannedVin(String data) {
        this.data = data;
    }

    public String cleanupVin() {
        if (data != null) {
            return removeExtraCharacters(
                stripLeadingI(data)
            );
        }
        else {
            return null;
        }
    }

    private String stripLeadingI(String vin) {
        // An 18-character value starting with "i" or "I" loses that first character.
        if (vin.length() == MAX_VIN_LENGTH + 1 &&
            vin.substring(0, 1).toLowerCase().equals("i")) {
            //one character too long and starting with "i": strip off the leading "i"
            return vin.substring(1);
        }
        return vin;
    }

    private String removeExtraCharacters(String vin) {
        // Longer values are cut to their first 17 characters. Shorter values pass through
        // unchanged.
        if (vin.length() > MAX_VIN_LENGTH) {
            return vin.substring(0, MAX_VIN_LENGTH);
        }
        else {
            return vin;
        }
    }

}
