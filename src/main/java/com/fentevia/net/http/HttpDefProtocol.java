package com.fentevia.net.http;

/**
 * Marks a class that builds request parameter maps for HttpConnect (see HttpProtocol).
 */
public interface HttpDefProtocol {
}
