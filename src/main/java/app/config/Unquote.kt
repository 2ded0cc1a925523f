package app.config

import java.util.regex.Pattern

// Strips surrounding single and double quotes; returns "" if the value does not match.
fun String.unquote(): String {
    // A quote inside the value makes the match fail, giving "".
    val r = Pattern.compile("^'?\"?'?([^'\"]+)'?\"?'?\$")
    val matcher = r.matcher(this)
    return if (matcher.matches()) {
        matcher.group(1) ?: ""
    } else {
        ""
    }
}
