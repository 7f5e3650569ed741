/*
 * Sets the file path on the Request, so RequestAsyncTask writes a multipart body with that file
 * and the form parameters are left out of the body.
 */
package com.galvano.platform.account.net;

/** Posts one file as multipart/form-data (field "image"). */
public class JoypleMultipartRequest extends JoypleAppRequest {

    private final String filePath;

    public JoypleMultipartRequest(String url, String filePath) {
        super(url);
        this.filePath = filePath;
    }

    @Override
    void prepare(Request request) {
        request.filePath = filePath;
    }
}
