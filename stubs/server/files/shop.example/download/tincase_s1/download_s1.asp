<?xml version="1.0" encoding="UTF-8"?>
<fenralix>
  <downloadfiles total="3" size="0.1">
    <file version="1">tincase_sticker_index.png</file>
    <file version="1">case_svr.png</file>
    <file version="1">case_whi.png</file>
  </downloadfiles>
</fenralix>
