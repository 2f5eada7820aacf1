// Stand-in for the Fyber SDK (ad network; replaced here by a stand-in that fills only when a test asks).
package com.fyber.requesters;

public class RequestError {
    private final String description;

    public RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
