<?xml version="1.0" encoding="UTF-8"?>
<fenralix>
  <downloadfiles total="1" size="0.1">
    <file version="1">smarttok_preview.png</file>
  </downloadfiles>
</fenralix>
