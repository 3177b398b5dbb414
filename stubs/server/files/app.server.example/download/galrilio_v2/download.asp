<?xml version="1.0" encoding="UTF-8"?>
<download><downloadfiles total="1" size="0.1"><file version="1">shadow.png</file></downloadfiles></download>
