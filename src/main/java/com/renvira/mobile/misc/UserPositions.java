/*
 * Holds a fixed list of position labels as a public static array.
 */
package com.renvira.mobile.misc;

public class UserPositions {
    /**
     * The final element is null, so the array is one longer than the number of labels, and any
     * loop over it must allow for that null entry.
     */
    static public String[] UserPositions = {
            "Undergraduate Student",
            "Graduate Student - Masters",
            "Graduate Student - PhD",
            "Postdoctoral Fellow",
            "Principal Investigator",
            "Assistant Professor",
            "Associate Professor",
            "Lecturer",
            "Professor",
            "Technician",
            "Research Assistant",
            "Medical Student",
            "Medical Professional",
            "Researcher - Academic Institution",
            "Researcher - Non-Academic Institution",
            "Librarian/Information Specialist",
            "Business Consultant",
            "Business Development Director/Manager",
            "Financial Analyst",
            "Head of Academic Department/Faculty",
            "Journalist",
            "Laboratory Director/Head",
            "Lawyer",
            "Marketing/Product Manager",
            "Doctor",
            "President/CEO/Company Owner",
            "Product Manager",
            "PR Executive",
            "Publishing Executive",
            "Research Director/VP of Research",
            "Research Scientist",
            "Sales Manager/Director",
            "Senior Scientist",
            "Staff Scientist",
            "Teacher",
            "Other",
            null
    };
}
