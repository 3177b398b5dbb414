<?xml version="1.0" encoding="UTF-8"?>
<list>
  <downloadfiles total="2" size="0.1">
    <file version="1">square.png</file>
    <file version="1">polaroid.png</file>
  </downloadfiles>
</list>
