<?xml version="1.0" encoding="UTF-8"?>
<products>
  <product>
    <name>화이트 라인</name>
    <category>simple</category>
    <version>1</version>
    <size>8x10</size>
    <page_count>1</page_count>
    <origin_price>20000</origin_price>
    <sale_price>15000</sale_price>
    <item code="line_white" xml="line_white.xml" background="line_white.png" thumb="line_white.png"/>
  </product>
</products>
