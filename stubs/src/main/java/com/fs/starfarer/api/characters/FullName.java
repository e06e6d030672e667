// Stand-in for the engine API: a person's name.
package com.fs.starfarer.api.characters;

public class FullName {
    public enum Gender {
        MALE, FEMALE, ANY
    }

    private String first;
    private String last;
    private Gender gender;

    public FullName(String first, String last, Gender gender) {
        this.first = first;
        this.last = last;
        this.gender = gender;
    }

    public String getFirst() {
        return first;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getFullName() {
        return last == null || last.isEmpty() ? first : first + " " + last;
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
