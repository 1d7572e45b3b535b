package com.adjust.sdk;

public interface y {

    void a();

    void a(LogLevel logLevel);

    void a(String message, Object... args);
    void b(String message, Object... args);
    void c(String message, Object... args);
    void d(String message, Object... args);
    void e(String message, Object... args);
    void f(String message, Object... args);
}
